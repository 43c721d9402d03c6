/*
 * Lists the markers used on the current sheet as filter entries in a filter section, drawing each
 * one with a 16-pixel marker icon and its legend description. getAllPropertyFilters reads the
 * sheet's marker reference counter and legend, then re-registers this section as a listener on
 * both. handleCoreEvent brings those events onto the UI thread: a "resourceRefs" event refreshes
 * the whole list, and a "markerDescription" event updates only the row it names. The image
 * registry and the event register are created lazily and released in handleDispose.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.fenbevo.core.ILegend;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.util.IMarkerRefCounter;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.forms.WidgetFactory;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.util.MarkerImageDescriptor;

public class MarkerFilterSection extends FilterSection implements
        ICoreEventListener {

    /**
     * Width and height in pixels of the marker icons drawn next to each filter entry.
     */
    private static final int MARKER_HEIGHT = 16;

    /**
     * Listens to the current sheet's marker counter and legend; it is rebuilt on every
     * getAllPropertyFilters call and cleared on dispose.
     */
    private ICoreEventRegister register;

    /**
     * Caches one image per marker id so that list redraws reuse images instead of creating new
     * ones; it is created on first use.
     */
    private ImageRegistry imgReg;

    /**
     * A value of -1 or 0 means no override, so getSectionStyle falls back to the superclass style.
     */
    private int sectionStyle = -1;

    {
        // The instance initializer runs before the body of either constructor, so both of them get
        // the title.
        setTitle(Messages.MarkerFilterSection_title);
    }

    public MarkerFilterSection() {
        super();
    }

    public MarkerFilterSection(int noItemPolicy) {
        super(noItemPolicy);
    }

    /**
     * Returns the marker filter held by the viewer's FilterService, or null when the viewer has no
     * such service.
     */
    protected PropertyFilter findFilter(IGraphicalViewer viewer) {
        FilterService filterService = (FilterService) viewer
                .getService(FilterService.class);
        if (filterService != null)
            return filterService.getMarkerFilter();
        return null;
    }

    /**
     * Returns the marker ids counted on the viewer's sheet, or an empty array when the viewer has
     * no sheet or the sheet has no counter. It first drops the old register, so listeners attached
     * to a sheet shown earlier stop firing, and then registers again only on the sources that
     * exist now.
     */
    protected Object[] getAllPropertyFilters(IGraphicalViewer viewer) {
        IMarkerRefCounter markerRefs = null;
        ILegend markerDescs = null;
        ISheet sheet = (ISheet) viewer.getAdapter(ISheet.class);
        if (sheet != null) {
            markerRefs = (IMarkerRefCounter) sheet
                    .getAdapter(IMarkerRefCounter.class);
            markerDescs = sheet.getLegend();
        }

        // Unregistering before replacing the register keeps events from the old sheet from
        // reaching this section twice or after a sheet switch.
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
        register = new CoreEventRegister(this);
        if (markerRefs != null) {
            register.setNextSourceFrom(markerRefs);
            register.register("resourceRefs"); //$NON-NLS-1$
        }
        if (markerDescs != null) {
            register.setNextSourceFrom(markerDescs);
            register.register("markerDescription"); //$NON-NLS-1$
        }

        if (markerRefs != null) {
            return markerRefs.getCountedRefs().toArray();
        }
        return new Object[0];
    }

    /**
     * Frees the cached images and the event listeners before the superclass tears down the
     * control, so that late core events find no listener left.
     */
    @Override
    protected void handleDispose() {
        if (imgReg != null) {
            imgReg.dispose();
            imgReg = null;
        }
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
        super.handleDispose();
    }

    protected String getMessage() {
        return Messages.MarkerFilterSection_message;
    }

    /**
     * Always passes true as hasFilter and ignores the caller's value.
     */
    @Override
    protected void createMessagePart(Composite parent, WidgetFactory widgetFactory,
            String message, boolean hasFilter) {
        super.createMessagePart(parent, widgetFactory, message, true);
    }
    
    @Override
    protected void handleMessageHyperlink(HyperlinkEvent e) {
        super.handleMessageHyperlink(e);
        // Only the "#MarkerView" link gets extra handling here, after the superclass has run its
        // own handling for every link.
        if ("#MarkerView".equals(e.getHref())) { //$NON-NLS-1$
            gotoMarkerView();
        }
    }

    /**
     * Asks E4Utils to show the markers model part in the right-hand stack. It does nothing when
     * the workbench is not running or there is no active window, such as during shutdown.
     */
    private void gotoMarkerView() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();
            if (window != null) {
                E4Utils.showPart("org.fenbevo.ui.command.showModelPart", window, //$NON-NLS-1$
                        "org.fenbevo.ui.modelPart.markers", null, //$NON-NLS-1$
                        "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Core events may come from any thread, so the work runs through syncExec on the control's
     * display. A control that is null or already disposed means the section is gone, and the event
     * is dropped.
     */
    public void handleCoreEvent(final CoreEvent event) {
        final Control ctrl = getControl();
        if (ctrl == null || ctrl.isDisposed())
            return;

        ctrl.getDisplay().syncExec(new Runnable() {
            public void run() {
                String type = event.getType();
                if ("resourceRefs".equals(type)) { //$NON-NLS-1$
                    refresh();
                } else if ("markerDescription".equals(type)) { //$NON-NLS-1$
                    // Only the label and image of the changed marker need redrawing, so the one
                    // list element is updated instead of refreshing everything.
                    getList().update(event.getTarget(), null);
                }
            }
        });
    }

    /**
     * Returns the cached image for key when the registered descriptor equals data; otherwise it
     * registers data under key and returns the image for it. It gives null when key or data is
     * null. The registry is built on Display.getCurrent(), so the first call must happen on the UI
     * thread.
     */
    private Image getImage(String key, ImageDescriptor data) {
        if (key == null || data == null)
            return null;

        if (imgReg == null) {
            imgReg = new ImageRegistry(Display.getCurrent());
        }
        ImageDescriptor desc = imgReg.getDescriptor(key);
        if (desc != null && desc.equals(data)) {
            return imgReg.get(key);
        }
        imgReg.put(key, data);
        return imgReg.get(key);
    }

    /**
     * Filter entries are marker ids; an id that resolves to a marker in the workbook's marker
     * sheet gets that marker's 16×16 icon, and any other object uses the default image.
     */
    protected Image getPropertyFilterImage(Object object) {
        IMarker marker = findMarker(object);
        if (marker != null) {
            return getImage(marker.getId(),
                    MarkerImageDescriptor.createFromMarker(marker, MARKER_HEIGHT, MARKER_HEIGHT));
        }
        return super.getPropertyFilterImage(object);
    }

    /**
     * Uses the legend's description for the marker when there is one, and falls back to the
     * superclass text when there is not.
     */
    protected String getPropertyFilterText(Object object) {
        String markerName = getMarkerName(object);
        if (markerName != null)
            return markerName;
        return super.getPropertyFilterText(object);
    }

    /**
     * Only String entries are treated as marker ids; the id is looked up in the marker sheet of
     * the workbook that owns the viewer's sheet.
     */
    private IMarker findMarker(Object object) {
        if (object instanceof String) {
            String markerId = (String) object;
            if (getContributingViewer() != null) {
                ISheet sheet = (ISheet) getContributingViewer()
                        .getAdapter(ISheet.class);
                if (sheet != null) {
                    return sheet.getOwnedWorkbook().getMarkerSheet()
                            .findMarker(markerId);
                }
            }
        }
        return null;
    }

    /**
     * Resolves the display name through the sheet's legend, not through the marker itself, so
     * names set on the sheet take effect.
     */
    private String getMarkerName(Object object) {
        if (object instanceof String) {
            String markerId = (String) object;
            if (getContributingViewer() != null) {
                ISheet sheet = (ISheet) getContributingViewer()
                        .getAdapter(ISheet.class);
                if (sheet != null) {
                    return sheet.getLegend().getMarkerDescription(markerId);
                }
            }
        }
        return null;
    }
    
    /**
     * Any positive value given through setSectionStyle overrides the inherited style.
     */
    @Override
    protected int getSectionStyle() {
        if (sectionStyle > 0) {
            return sectionStyle;
        }
        return super.getSectionStyle();
    }
    
    public void setSectionStyle(int sectionStyle) {
        this.sectionStyle = sectionStyle;
    }

}
