/*
 * Shows a toolbar funnel button that follows the editor's active page. On each page change it
 * binds to that page's viewer FilterService and re-registers core-event listeners on the sheet's
 * marker reference counter and legend, caching the ids of the markers in use. Filter changes,
 * reference changes and description changes all lead to update(), which enables the button and
 * picks its icon. Clicking the button offers a menu of markers to isolate, or clears the filters
 * when some are set. A context menu offers show-all and opening the advanced filter view.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PartInitException;
import org.fenbevo.core.ILegend;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.util.IMarkerRefCounter;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.util.MarkerImageDescriptor;

public class MiniFilterItem extends ContributionItem
        implements IPageChangedListener, ICoreEventListener,
        IPropertyFilterListener {

    private static final String FUNNEL_ICON_PATH = "funnel.gif"; //$NON-NLS-1$

    /**
     * Pixel size used for both width and height when marker icons are scaled for menus and the
     * button.
     */
    private static final int MARKER_HEIGHT = 16;

    private IGraphicalEditor editor;

    /**
     * Separator item in the host toolbar that holds widgetBar as its control, so a nested toolbar
     * can sit inside it.
     */
    private ToolItem separatorItem;

    private ToolBar widgetBar;

    private ToolItem widget;

    private FilterService filterService;

    private MenuManager markerMenu;

    private MenuManager dropdownMenu;

    /**
     * The three images are owned by this item and released in dispose(). markerImage is replaced
     * each time update() shows a single marker.
     */
    private Image image = null;

    private Image disabledImage = null;

    private Image markerImage = null;

    private ICoreEventRegister register;

    /**
     * Ids counted by the sheet's marker reference counter. The field is null when the active page
     * has no sheet or counter, and then the button stays disabled.
     */
    private Collection<String> markerIds;

    /**
     * Lets the deferred first page binding from the constructor do nothing if the item was
     * disposed before it ran.
     */
    private boolean disposed = false;

    public MiniFilterItem(IGraphicalEditor editor) {
        this.editor = editor;
        setId("org.fenbevo.ui.MiniFilterItem"); //$NON-NLS-1$
        editor.addPageChangedListener(this);
        // The first binding is deferred to a later UI-loop turn. Display.getCurrent() is null off
        // the UI thread, so this constructor must run on the UI thread.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (!disposed)
                    setActivePage(getActivePage());
            }
        });
    }

    private IGraphicalEditorPage getActivePage() {
        return editor.getActivePageInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.ContributionItem#dispose()
     */
    @Override
    public void dispose() {
        // Set first so a still-pending asyncExec from the constructor skips its binding.
        disposed = true;
        // Passing null takes this item off the current service's listener list.
        setFilterService(null);
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
        // Images, menus and the nested widgets are released only when they were created, so
        // dispose also works when fill() never ran.
        editor.removePageChangedListener(this);
        if (markerImage != null) {
            markerImage.dispose();
            markerImage = null;
        }
        if (disabledImage != null) {
            disabledImage.dispose();
            disabledImage = null;
        }
        if (image != null) {
            image.dispose();
            image = null;
        }
        if (markerMenu != null) {
            markerMenu.dispose();
            markerMenu = null;
        }
        if (dropdownMenu != null) {
            dropdownMenu.dispose();
            dropdownMenu = null;
        }
        // The inner item goes before its parent widgetBar, and the separator that hosted widgetBar
        // goes last.
        if (widget != null) {
            widget.dispose();
            widget = null;
        }
        if (widgetBar != null) {
            widgetBar.dispose();
            widgetBar = null;
        }
        if (separatorItem != null) {
            separatorItem.dispose();
            separatorItem = null;
        }
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IPageChangedListener#pageChanged(org.eclipse.jface.dialogs.PageChangedEvent)
     */
    public void pageChanged(PageChangedEvent event) {
        setActivePage(editor.getActivePageInstance());
    }

    /**
     * A null page, or a page with no sheet, leaves counter and legend null. The item then listens
     * to nothing and markerIds becomes null.
     */
    private void setActivePage(IGraphicalEditorPage page) {
        setFilterService(getFilterService(page));

        IMarkerRefCounter counter = null;
        ILegend legend = null;
        ISheet sheet = page == null ? null
                : (ISheet) page.getAdapter(ISheet.class);
        if (sheet != null) {
            counter = (IMarkerRefCounter) sheet
                    .getAdapter(IMarkerRefCounter.class);
            legend = sheet.getLegend();
        }

        // The one register is reused across pages. Clearing it stops events from the previous
        // page's counter and legend from reaching this item.
        if (register != null) {
            register.unregisterAll();
        } else {
            register = new CoreEventRegister(this);
        }

        if (counter != null) {
            // setNextSourceFrom picks the source for the following register call, so each event
            // type is bound to its own object.
            register.setNextSourceFrom(counter);
            register.register("resourceRefs"); //$NON-NLS-1$
            this.markerIds = counter.getCountedRefs();
        } else {
            this.markerIds = null;
        }

        if (legend != null) {
            register.setNextSourceFrom(legend);
            register.register("markerDescription"); //$NON-NLS-1$
        }

        // Does nothing until fill() has created the widget.
        update();
    }

    /**
     * Moves this listener from the old service to the new one, so the item never stays subscribed
     * to two services at once.
     */
    private void setFilterService(FilterService filterService) {
        FilterService previous = this.filterService;
        if (previous != null) {
            previous.removeFilterListener(this);
        }
        this.filterService = filterService;
        if (filterService != null) {
            filterService.addFilterListener(this);
        }
    }

    private FilterService getFilterService(IGraphicalEditorPage page) {
        if (page != null) {
            IGraphicalViewer viewer = page.getViewer();
            if (viewer != null) {
                return (FilterService) viewer
                        .getService(FilterService.class);
            }
        }
        return null;
    }

    /**
     * Core events may arrive on any thread. syncExec runs the handling on the widget's UI thread
     * and blocks the caller until it finishes.
     */
    public void handleCoreEvent(final CoreEvent event) {
        if (widget == null || widget.isDisposed())
            return;
        widget.getDisplay().syncExec(new Runnable() {
            public void run() {
                if ("resourceRefs".equals(event.getType())) { //$NON-NLS-1$
                    IMarkerRefCounter source = (IMarkerRefCounter) event
                            .getSource();
                    markerIds = source.getCountedRefs();
                    update();
                } else if ("markerDescription".equals(event.getType())) { //$NON-NLS-1$
                    // For a description change, the target is the marker id. Only a change to the
                    // marker whose icon is on the button needs a redraw.
                    if (((String) event.getTarget())
                            .equals(getSingleMarkerId()))
                        update();
                }
            }
        });
    }

    /**
     * Returns an id only when the service reports a single filter and the marker filter holds
     * exactly one property, which is then taken from its collection. In any other case it returns
     * null.
     */
    private String getSingleMarkerId() {
        if (filterService == null || !filterService.isSingleFilter())
            return null;
        MarkerFilter markerFilter = filterService.getMarkerFilter();
        if (!markerFilter.isSingleFilter())
            return null;
        return (String) markerFilter.getPropertyFilters().iterator().next();
    }

    public boolean isDynamic() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.ToolBar, int)
     */
    @Override
    public void fill(ToolBar bar, int index) {
        // Only one widget is built per item. Repeated fill calls are ignored while it is still
        // alive.
        if (widget != null && !widget.isDisposed())
            return;
        ToolItem item;
        if (index < 0) {
            item = new ToolItem(bar, SWT.SEPARATOR);
        } else {
            item = new ToolItem(bar, SWT.SEPARATOR, index++);
        }
        // The separator's width is set to the nested toolbar's preferred width, so the hosted push
        // button is not clipped.
        widgetBar = new ToolBar(bar, SWT.FLAT);
        widget = new ToolItem(widgetBar, SWT.PUSH);
        if (image == null) {
            image = FilterPlugin.imageFrom(FUNNEL_ICON_PATH) //
                    .createImage(false);
        }
        widget.setImage(image);
        if (disabledImage == null) {
            disabledImage = FilterPlugin.imageDisabled(FUNNEL_ICON_PATH) //
                    .createImage(false);
        }
        widget.setDisabledImage(disabledImage);
        item.setWidth(
                widgetBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        item.setControl(widgetBar);
        separatorItem = item;
        widget.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleWidgetSelection();
            }
        });
        // This menu is attached as the nested toolbar's context menu, so it appears on a
        // right-click rather than on a normal click.
        dropdownMenu = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        fillDropdownMenu(dropdownMenu);
        widgetBar.setMenu(
                dropdownMenu.createContextMenu(widgetBar));
        // Sets the enabled state and icon from the current filter service and marker ids.
        update(null);
    }

    /**
     * This relies on filterService being non-null. update() disables the button whenever there is
     * no service. With no filter set, the marker menu opens. When a filter is set, every filter is
     * removed and darker is set to true.
     */
    private void handleWidgetSelection() {
        if (!filterService.hasFilter()) {
            showMarkerMenu();
        }
        if (filterService.hasFilter()) {
            filterService.removeAllFilters();
            filterService.setDarker(true);
        }
    }

    /**
     * The menu manager is kept between clicks but refilled each time, so it always reflects the
     * current markerIds.
     */
    private void showMarkerMenu() {
        if (markerMenu == null) {
            markerMenu = new MenuManager();
        }
        markerMenu.removeAll();
        fillMarkerMenu(markerMenu);
        // With no markers to list, no menu is shown.
        if (markerMenu.isEmpty())
            return;

        Rectangle b = widget.getBounds();
        Menu menu = markerMenu.createContextMenu(widgetBar);
        // The menu opens at the button's top-left corner, converted from widgetBar coordinates to
        // display coordinates.
        menu.setLocation(widgetBar.toDisplay(b.x, b.y));
        menu.setVisible(true);
    }

    private void fillDropdownMenu(MenuManager manager) {
        final IAction showAllAction = new ShowAllAction();
        // The enabled state is computed now and again before each show, because the service and
        // its filters change after the menu is built.
        showAllAction.setEnabled(filterService != null
                && filterService.isActive() && filterService.hasFilter());
        manager.add(showAllAction);

        manager.add(new AdvancedFilterAction());

        manager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                showAllAction.setEnabled(filterService != null
                        && filterService.isActive()
                        && filterService.hasFilter());
            }
        });
    }

    /**
     * Sorts ids by marker description, ignoring case, and caches each name in the map so the
     * legend is asked only once per id during sorting. For example, names "Star" and "flag" sort
     * flag first. markerIds must be non-null here, which the button's enabled state ensures.
     */
    private void fillMarkerMenu(IMenuManager manager) {
        final Map<String, String> names = new HashMap<String, String>();
        List<String> list = new ArrayList<String>(markerIds);
        Collections.sort(list, new Comparator<String>() {
            public int compare(String id1, String id2) {
                return getName(id1).compareToIgnoreCase(getName(id2));
            }

            private String getName(String id) {
                String name = names.get(id);
                if (name == null) {
                    name = getMarkerName(id);
                    names.put(id, name);
                }
                return name;
            }
        });
        for (String id : list) {
            String name = names.get(id);
            if (name == null)
                name = getMarkerName(id);
            ImageDescriptor icon = getMarkerImageDescriptor(id, false);
            manager.add(new ShowSingleMarkerAction(id, name, icon));
        }
    }

    public void filterChanged(PropertyFilter filter) {
        update();
    }

    public void update() {
        update(null);
    }

    public void update(String id) {
        if (widget == null || widget.isDisposed())
            return;
        // Binds lazily when there is no service yet, for example when fill() ran before the page
        // had a viewer.
        if (filterService == null)
            setFilterService(getFilterService(getActivePage()));
        // For example, an active service with markerIds {m1} enables the button, while a null or
        // empty id set disables it.
        boolean enabled = filterService != null && filterService.isActive()
                && markerIds != null && !markerIds.isEmpty();
        widget.setEnabled(enabled);

        String markerId = getSingleMarkerId();
        Image toUse;
        // The previous marker image is released before it is replaced. If no single marker is
        // filtered, the funnel is shown and the last markerImage stays allocated until the next
        // replacement or dispose().
        if (markerId != null) {
            if (markerImage != null)
                markerImage.dispose();
            markerImage = createMarkerImage(markerId);
            toUse = markerImage;
        } else {
            toUse = image;
        }
        widget.setImage(toUse);
    }

    /**
     * Reads the description from the active sheet's legend. It returns an empty string when there
     * is no active page or sheet.
     */
    private String getMarkerName(String markerId) {
        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page != null) {
            ISheet sheet = (ISheet) page.getAdapter(ISheet.class);
            if (sheet != null) {
                ILegend legend = sheet.getLegend();
                return legend.getMarkerDescription(markerId);
            }
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * With orig true and a marker found, the image keeps the marker's own size. Every other case
     * asks for a MARKER_HEIGHT square. This class always passes false.
     */
    private ImageDescriptor getMarkerImageDescriptor(String markerId,
            boolean orig) {
        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page != null) {
            ISheet sheet = (ISheet) page.getAdapter(ISheet.class);
            if (sheet != null) {
                IMarker marker = sheet.getOwnedWorkbook().getMarkerSheet()
                        .findMarker(markerId);
                if (marker != null && orig) {
                    return MarkerImageDescriptor.createFromMarker(marker);
                }
                return MarkerImageDescriptor.createFromMarker(marker,
                        MARKER_HEIGHT, MARKER_HEIGHT);
            }
        }
        return null;
    }

    /**
     * Returns null when there is no active page or sheet, and the button image is then set to
     * null.
     */
    private Image createMarkerImage(String markerId) {
        ImageDescriptor descriptor = getMarkerImageDescriptor(markerId, false);
        if (descriptor == null)
            return null;
        return descriptor.createImage(false, Display.getCurrent());
    }

    /**
     * Menu entry that isolates one marker. The entry's id is the marker id and its label is the
     * marker's name.
     */
    private class ShowSingleMarkerAction extends Action {

        private String markerId;

        public ShowSingleMarkerAction(String markerId, String name,
                ImageDescriptor descriptor) {
            super(name, descriptor);
            setId(markerId);
            this.markerId = markerId;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.action.Action#run()
         */
        @Override
        public void run() {
            showSingleMarker(markerId);
        }

        /**
         * Filters are cleared first, so the chosen marker becomes the only marker filter, which is
         * what makes update() show its icon.
         */
        private void showSingleMarker(String markerId) {
            if (filterService == null)
                return;
            filterService.removeAllFilters();
            filterService.setDarker(true);
            filterService.getMarkerFilter().addPropertyFilter(markerId);
        }
    }

    /**
     * Context-menu entry that clears all filters without changing darkness. Its enabled state is
     * managed by fillDropdownMenu.
     */
    private class ShowAllAction extends Action {

        public ShowAllAction() {
            super(Messages.MiniItem_ShowAll_text,
                    FilterPlugin.imageFrom("showall.gif")); //$NON-NLS-1$
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.action.Action#run()
         */
        @Override
        public void run() {
            if (filterService == null)
                return;
            filterService.removeAllFilters();
        }
    }

    /**
     * Context-menu entry that opens the filter view on the editor's workbench page. Failures are
     * logged, not thrown.
     */
    private class AdvancedFilterAction extends Action {

        public AdvancedFilterAction() {
            super(Messages.MiniItem_AdvancedFilter_text,
                    FilterPlugin.imageFrom("filter.gif")); //$NON-NLS-1$
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.action.Action#run()
         */
        @Override
        public void run() {
            try {
                editor.getSite().getPage()
                        .showView("org.fenbevo.ui.FilterView"); //$NON-NLS-1$
            } catch (PartInitException e) {
                FilterPlugin.log(e,
                        "Failed to open filter view in mini filter item"); //$NON-NLS-1$
            }
        }

    }

}
