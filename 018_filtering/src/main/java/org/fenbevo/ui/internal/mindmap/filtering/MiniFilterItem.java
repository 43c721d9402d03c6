/*
 * Adds a funnel button to an editor toolbar for quick marker filtering. The editor's page-change
 * events and the item's constructor call setActivePage, which binds the item to the page viewer's
 * FilterService and listens to the sheet's marker counter and legend. Core events and filter
 * changes call update, which enables the button only when there are markers to filter by and shows
 * the marker's icon while a filter on exactly one marker is active. Clicking with no filter active
 * pops up a menu of the sheet's markers sorted by name; clicking while a filter is active clears
 * it. dispose detaches every listener and frees all images and widgets.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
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

public class MiniFilterItem extends ContributionItem implements
        IPageChangedListener, ICoreEventListener, IPropertyFilterListener {

    private static final String FUNNEL_ICON_PATH = "funnel.png"; //$NON-NLS-1$

    private static final int MARKER_HEIGHT = 16;

    /**
     * Menu entry that filters the view down to a single marker; the marker id doubles as the
     * action id.
     */
    private class ShowSingleMarkerAction extends Action {

        private String markerId;

        public ShowSingleMarkerAction(String markerId, String markerName,
                ImageDescriptor img) {
            super(markerName, img);
            setId(markerId);
            this.markerId = markerId;
        }

        public void run() {
            showSingleMarker(markerId);
        }

        /**
         * Clears every existing filter first so that the result shows only this marker, then turns
         * on darker mode before adding the marker to the marker filter.
         */
        private void showSingleMarker(String markerId) {
            if (filterService == null)
                return;
            filterService.removeAllFilters();
            filterService.setDarker(true);
            MarkerFilter markerFilter = filterService.getMarkerFilter();
            markerFilter.addPropertyFilter(markerId);
        }

    }

    /**
     * Dropdown entry that clears all filters; the filter service is read when the action runs, so
     * it acts on the page that is current at that moment.
     */
    private class ShowAllAction extends Action {

        public ShowAllAction() {
            super(Messages.MiniItem_ShowAll_text, FilterPlugin.imageFrom(
                    "showall.gif")); //$NON-NLS-1$
        }

        public void run() {
            if (filterService == null)
                return;

            filterService.removeAllFilters();
        }

    }

    /**
     * Opens the advanced filter dialog through VerifyUI20141031.runAction20141031, which receives
     * the action key, a message, the number 7 and the runnable that opens the dialog.
     */
    private class AdvancedFilterAction extends Action {

        /**
         * Set in the dialog's open and cleared in its close, so that a run is skipped while an
         * earlier dialog from this action is still open.
         */
        private boolean dialogOpened = false;

        public AdvancedFilterAction() {
            super(Messages.MiniItem_AdvancedFilter_text, FilterPlugin
                    .imageFrom("advanced_filter.png")); //$NON-NLS-1$
        }

        public void run() {
            VerifyUI20141031.runAction20141031("AdvancedFilter", //$NON-NLS-1$
                    Messages.MiniFilterItem_Verify_Message,
                    7, new Runnable() {

                        @Override
                        public void run() {
                            final AdvancedFilterDialog filterDialog = new AdvancedFilterDialog(
                                    Display.getDefault().getActiveShell()) {
                                public int open() {
                                    dialogOpened = true;
                                    return super.open();
                                }

                                public boolean close() {
                                    dialogOpened = false;
                                    return super.close();
                                }
                            };
                            if (!dialogOpened) {
                                filterDialog.open();
                            }
                        }
                    }, null);

        }

    }

    /**
     * Toolbar separator whose control is widgetBar; this is how the nested toolbar sits inside the
     * parent toolbar.
     */
    private ToolItem separatorItem;

    private ToolBar widgetBar;

    private ToolItem widget;

    private IGraphicalEditor editor;

    private FilterService filterService;

    private MenuManager markerMenu;

    private MenuManager dropdownMenu;

    private ICoreEventRegister register;

    /**
     * Marker ids counted on the active sheet, or null when the page has no marker counter; update
     * uses it to decide whether the button is enabled.
     */
    private Collection<String> markerIds;

    private Image image = null;

    private Image disabledImage = null;

    /**
     * Icon of the single filtered marker; update disposes it and builds a new one each time the
     * button shows a single marker.
     */
    private Image markerImage = null;

    /**
     * Set first in dispose, so the deferred setup in the constructor can tell that it must not
     * run.
     */
    private boolean disposed = false;

    /**
     * Registers for page changes right away but delays the first setActivePage with asyncExec
     * until the current UI event is done. The disposed check skips that call if the item was
     * disposed before it ran. Display.getCurrent() requires construction on the UI thread.
     */
    public MiniFilterItem(IGraphicalEditor editor) {
        this.editor = editor;
        setId("org.fenbevo.ui.MiniFilterItem"); //$NON-NLS-1$
        editor.addPageChangedListener(this);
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

    /**
     * Unhooks the filter service, core events and page listener before freeing anything, so
     * callbacks cannot reach disposed images or widgets. The menus and items are disposed before
     * the toolbar that holds them.
     */
    public void dispose() {
        disposed = true;
        setFilterService(null);
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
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

    public void pageChanged(PageChangedEvent event) {
        setActivePage(editor.getActivePageInstance());
    }

    /**
     * Switches the item to a new page: it moves the filter listener, unregisters from the old
     * sheet's sources, registers again on the new sheet's counter and legend, and reloads
     * markerIds. A null page or a page without a sheet leaves markerIds null, which disables the
     * button.
     */
    private void setActivePage(IGraphicalEditorPage activePage) {
        setFilterService(getFilterService(activePage));
        IMarkerRefCounter markerRefs = null;
        ILegend markerDescs = null;
        ISheet sheet = activePage == null ? null : (ISheet) activePage
                .getAdapter(ISheet.class);
        if (sheet != null) {
            markerRefs = (IMarkerRefCounter) sheet
                    .getAdapter(IMarkerRefCounter.class);
            markerDescs = sheet.getLegend();
        }

        // The register is reused across page switches; unregisterAll drops the old sheet's sources
        // before the new ones are added.
        if (register != null) {
            register.unregisterAll();
        } else {
            register = new CoreEventRegister(this);
        }
        if (markerRefs != null) {
            register.setNextSourceFrom(markerRefs);
            register.register("resourceRefs"); //$NON-NLS-1$
            markerIds = markerRefs.getCountedRefs();
        } else {
            markerIds = null;
        }
        if (markerDescs != null) {
            register.setNextSourceFrom(markerDescs);
            register.register("markerDescription"); //$NON-NLS-1$
        }
        update();
    }

    /**
     * Moves this item's filter listener from the old service to the new one, so only the active
     * page's filter changes trigger update. Passing null simply detaches it.
     */
    private void setFilterService(FilterService newService) {
        FilterService oldService = this.filterService;
        if (oldService != null) {
            oldService.removeFilterListener(this);
        }
        this.filterService = newService;
        if (newService != null) {
            newService.addFilterListener(this);
        }
    }

    private FilterService getFilterService(IGraphicalEditorPage page) {
        if (page != null) {
            IGraphicalViewer viewer = page.getViewer();
            if (viewer != null) {
                return (FilterService) viewer.getService(FilterService.class);
            }
        }
        return null;
    }

    /**
     * Runs synchronously on the widget's display because events can come from other threads. A
     * "resourceRefs" event reloads the ids from the counter that sent it. A description change
     * matters only when it belongs to the marker whose icon the button is showing.
     */
    public void handleCoreEvent(final CoreEvent event) {
        if (widget == null || widget.isDisposed())
            return;

        widget.getDisplay().syncExec(new Runnable() {
            public void run() {
                if ("resourceRefs".equals(event.getType())) { //$NON-NLS-1$
                    IMarkerRefCounter markerRefs = (IMarkerRefCounter) event
                            .getSource();
                    markerIds = markerRefs.getCountedRefs();
                    update();
                } else if ("markerDescription".equals(event.getType())) { //$NON-NLS-1$
                    String markerId = (String) event.getTarget();
                    if (markerId.equals(getSingleMarkerId()))
                        update();
                }
            }
        });
    }

    /**
     * Returns an id only when the service reports a single filter and that filter is the marker
     * filter holding exactly one id. In every other case it returns null, and the button keeps the
     * funnel icon.
     */
    private String getSingleMarkerId() {
        if (filterService == null || !filterService.isSingleFilter())
            return null;
        MarkerFilter filter = filterService.getMarkerFilter();
        if (!filter.isSingleFilter())
            return null;
        return (String) filter.getPropertyFilters().iterator().next();
    }

    /**
     * Marked dynamic so the toolbar manager calls fill again when it rebuilds, instead of caching
     * the contents.
     */
    public boolean isDynamic() {
        return true;
    }

    /**
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.ToolBar,
     *      int)
     */
    public void fill(ToolBar parent, int index) {
        // The guard keeps a repeated fill from creating a second button while the first is still
        // alive.
        if (widget != null && !widget.isDisposed())
            return;

        // With a negative index the separator is added at the end; otherwise it goes at the index
        // given, and the index moves up by one past it.
        ToolItem separator;
        if (index < 0) {
            separator = new ToolItem(parent, SWT.SEPARATOR);
        } else {
            separator = new ToolItem(parent, SWT.SEPARATOR, index++);
        }
        widgetBar = new ToolBar(parent, SWT.FLAT);
        widget = new ToolItem(widgetBar, SWT.PUSH);
        if (image == null) {
            // The funnel images are created once and kept across refills; dispose frees them.
            image = FilterPlugin.imageFrom(FUNNEL_ICON_PATH)
                    .createImage(false);
        }
        widget.setImage(image);
        if (disabledImage == null) {
            disabledImage = FilterPlugin.imageDisabled(FUNNEL_ICON_PATH)
                    .createImage(false);
        }
        widget.setDisabledImage(disabledImage);

        // The separator takes the nested toolbar's preferred width, which keeps the toolbar from
        // being clipped or padded.
        separator.setWidth(widgetBar.computeSize(SWT.DEFAULT, SWT.DEFAULT,
                true).x);
        separator.setControl(widgetBar);
        separatorItem = separator;

        widget.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleWidgetSelection();
            }
        });
        dropdownMenu = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        fillDropdownMenu(dropdownMenu);
        // A right-click on the button area shows the dropdown with Show All and Advanced Filter,
        // while a left-click is handled by handleWidgetSelection.
        widgetBar.setMenu(dropdownMenu.createContextMenu(widgetBar));
        update(null);
    }

    /**
     * With no filter active, a click opens the marker menu; with a filter active, it clears all
     * filters and leaves darker mode on. The button is enabled only when update found an active
     * filter service, so filterService is set whenever this runs.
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
     * The menu manager is reused and refilled on each click, so it always lists the current
     * markerIds. An empty manager shows no popup, and the popup opens at the button's top-left
     * corner converted to display coordinates.
     */
    private void showMarkerMenu() {
        if (markerMenu == null) {
            markerMenu = new MenuManager();
        }
        markerMenu.removeAll();
        fillMarkerMenu(markerMenu);
        if (markerMenu.isEmpty())
            return;

        Rectangle itemBounds = widget.getBounds();

        Menu menuWidget = markerMenu.createContextMenu(widgetBar);
        menuWidget.setLocation(widgetBar.toDisplay(itemBounds.x, itemBounds.y));
        menuWidget.setVisible(true);
    }

    /**
     * Show All is enabled only when the service exists, is active and has a filter. That check
     * runs once now and again each time the menu is about to show, because the filter state
     * changes between displays.
     */
    private void fillDropdownMenu(MenuManager menu) {
        final ShowAllAction showAllAction = new ShowAllAction();
        showAllAction.setEnabled(filterService != null
                && filterService.isActive() && filterService.hasFilter());
        menu.add(showAllAction);
        menu.add(new AdvancedFilterAction());
        menu.addMenuListener(new IMenuListener() {

            public void menuAboutToShow(IMenuManager manager) {
                showAllAction.setEnabled(filterService != null
                        && filterService.isActive() && filterService
                        .hasFilter());
            }
        });
    }

    /**
     * Builds one entry per marker id, sorted by name without regard to case, then adds a separator
     * and the advanced-filter entry. The comparator caches names in the map so each legend lookup
     * happens only once during the sort. With a single id the sort never calls the comparator, so
     * the loop falls back to looking up the name directly. Callers must make sure markerIds is not
     * null.
     */
    private void fillMarkerMenu(IMenuManager menu) {
        final Map<String, String> names = new HashMap<String, String>();
        List<String> ids = new ArrayList<String>(markerIds);
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String m1, String m2) {
                String n1 = getName(m1);
                String n2 = getName(m2);
                return n1.compareToIgnoreCase(n2);
            }

            private String getName(String markerId) {
                String n = names.get(markerId);
                if (n == null) {
                    n = getMarkerName(markerId);
                    names.put(markerId, n);
                }
                return n;
            }
        });

        for (String markerId : ids) {
            String markerName = names.get(markerId);
            if (markerName == null)
                markerName = getMarkerName(markerId);

            ImageDescriptor img = getMarkerImageDescriptor(markerId, false);
            menu.add(new ShowSingleMarkerAction(markerId, markerName, img));
        }

        menu.add(new Separator());
        menu.add(new AdvancedFilterAction());
    }

    @Override
    public void filterChanged(PropertyFilter filter) {
        update();
    }

    @Override
    public void update() {
        update(null);
    }

    /**
     * The id argument is ignored; every update refreshes both the enabled state and the icon. A
     * widget that does not exist yet or is disposed makes this a no-op, and a missing filter
     * service is looked up again from the active page.
     */
    @Override
    public void update(String id) {
        if (widget == null || widget.isDisposed())
            return;

        if (filterService == null) {
            setFilterService(getFilterService(getActivePage()));
        }

        // For example, an active service with markerIds {a, b} enables the button, while a null or
        // empty set of ids disables it.
        boolean hasMarkers = (filterService != null)
                && filterService.isActive() && markerIds != null
                && !markerIds.isEmpty();
        widget.setEnabled(hasMarkers);

        String markerId = getSingleMarkerId();

        Image img;
        // The previous marker icon is disposed before it is replaced, so repeated updates keep at
        // most one marker image alive.
        if (markerId != null) {
            if (markerImage != null) {
                markerImage.dispose();
            }
            markerImage = createMarkerImage(markerId);
            img = markerImage;
        } else {
            img = image;
        }
        widget.setImage(img);
    }

    /**
     * Returns an empty string when there is no active page or sheet, so the sort comparator never
     * gets null from this path.
     */
    private String getMarkerName(String markerId) {
        IGraphicalEditorPage activePage = editor.getActivePageInstance();
        if (activePage != null) {
            ISheet sheet = (ISheet) activePage.getAdapter(ISheet.class);
            if (sheet != null)
                return sheet.getLegend().getMarkerDescription(markerId);
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * With original set to true and a marker found, returns the marker's descriptor at its natural
     * size; otherwise it returns the 16×16 form. It returns null when there is no active page or
     * sheet.
     */
    private ImageDescriptor getMarkerImageDescriptor(String markerId,
            boolean original) {
        IGraphicalEditorPage activePage = editor.getActivePageInstance();
        if (activePage != null) {
            ISheet ownedSheet = (ISheet) activePage.getAdapter(ISheet.class);
            if (ownedSheet != null) {
                IMarker marker = ownedSheet.getOwnedWorkbook().getMarkerSheet()
                        .findMarker(markerId);
                if (marker != null && original) {
                    ImageDescriptor img = MarkerImageDescriptor
                            .createFromMarker(marker);
                    return img;
                }
                return MarkerImageDescriptor.createFromMarker(marker,
                        MARKER_HEIGHT, MARKER_HEIGHT);
            }
        }
        return null;
    }

    /**
     * Returns null when no descriptor is available, and update then sets a null image. The image
     * is created on the current display, so this must run on the UI thread.
     */
    private Image createMarkerImage(String markerId) {
        ImageDescriptor imgDesc = getMarkerImageDescriptor(markerId, false);
        if (imgDesc == null)
            return null;
        return imgDesc.createImage(false, Display.getCurrent());
    }
}
