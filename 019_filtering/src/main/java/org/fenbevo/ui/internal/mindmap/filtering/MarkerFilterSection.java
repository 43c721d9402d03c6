package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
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
import org.fenbevo.ui.util.MarkerImageDescriptor;

/**
 * Lists the markers used on the sheet, drawn with their icons and legend descriptions. It listens
 * to both the ref counter and the legend.
 */
public class MarkerFilterSection extends FilterSection implements
        ICoreEventListener {

    /**
     * Marker icons are rendered 16 by 16 pixels.
     */
    private static final int MARKER_HEIGHT = 16;

    private ICoreEventRegister register;

    private ImageRegistry imgReg;

    public MarkerFilterSection() {
        setTitle(Messages.MarkerFilterSection_title);
    }

    public MarkerFilterSection(int creationFlags) {
        super(creationFlags);
        setTitle(Messages.MarkerFilterSection_title);
    }

    @Override
    protected PropertyFilter findFilter(IGraphicalViewer contributingViewer) {
        FilterService service = (FilterService) contributingViewer
                .getService(FilterService.class);
        if (service != null)
            return service.getMarkerFilter();
        return null;
    }

    @Override
    protected Object[] getAllPropertyFilters(
            IGraphicalViewer contributingViewer) {
        IMarkerRefCounter markerRefCounter = null;
        ILegend legend = null;
        // contributingViewer must be non-null; it is dereferenced directly.
        ISheet sheet = (ISheet) contributingViewer.getAdapter(ISheet.class);
        if (sheet != null) {
            markerRefCounter = (IMarkerRefCounter) sheet
                    .getAdapter(IMarkerRefCounter.class);
            legend = sheet.getLegend();
        }
        // Re-registers on every call, because both the counter and the legend come from the
        // current sheet. The old registration is dropped first so events are not doubled.
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
        // One register, two sources: setNextSourceFrom sets the source for the following register
        // call. If there is no sheet, nothing is registered.
        register = new CoreEventRegister(this);
        if (markerRefCounter != null) {
            register.setNextSourceFrom(markerRefCounter);
            register.register("resourceRefs"); //$NON-NLS-1$
        }
        if (legend != null) {
            register.setNextSourceFrom(legend);
            register.register("markerDescription"); //$NON-NLS-1$
        }
        if (markerRefCounter != null) {
            return (markerRefCounter.getCountedRefs().toArray());
        }
        return new Object[0];
    }

    @Override
    protected void handleDispose() {
        // Disposing the registry frees the images it created.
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

    @Override
    protected String getMessage() {
        return Messages.MarkerFilterSection_message;
    }

    @Override
    protected void createMessagePart(Composite parent, WidgetFactory factory,
            String href, boolean hasMessage) {
        // Always passes true, whatever the caller gave for hasMessage.
        super.createMessagePart(parent, factory, href, true);
    }

    @Override
    protected void handleMessageHyperlink(HyperlinkEvent e) {
        super.handleMessageHyperlink(e);
        // The base handling runs first; this link additionally opens the marker view.
        if ("#MarkerView".equals(e.getHref())) { //$NON-NLS-1$
            gotoMarkerView();
        }
    }

    private void gotoMarkerView() {
        // Without a running workbench the link does nothing.
        if (PlatformUI.isWorkbenchRunning()) {
            try {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage()
                        .showView("org.fenbevo.ui.MarkerView"); //$NON-NLS-1$
            } catch (PartInitException e) {
                FilterPlugin
                        .log(e,
                                "Failed to open marker view from marker filter section"); //$NON-NLS-1$
            }
        }
    }

    public void handleCoreEvent(final CoreEvent event) {
        // Events after disposal are dropped. syncExec runs the update on the UI thread and blocks
        // the sender until it is done.
        final Control control = getControl();
        if (control != null && !control.isDisposed()) {
            control.getDisplay().syncExec(new Runnable() {
                public void run() {
                    String type = event.getType();
                    // A ref count change rebuilds the list. A legend description change only
                    // relabels the affected entry.
                    if ("resourceRefs".equals(type)) { //$NON-NLS-1$
                        refresh();
                    } else if ("markerDescription".equals(type)) { //$NON-NLS-1$
                        /*
                         * Refresh the legend text only.
                         */
                        getList().update(event.getTarget(), null);
                    }
                }
            });
        }
    }

    /**
     * Caches one image per marker id; a matching descriptor reuses the stored image. A null key or
     * descriptor gives no image.
     */
    private Image getImage(String key, ImageDescriptor imgDesc) {
        if (key == null || imgDesc == null)
            return null;

        // Created on first use with the current display, so this must run on the UI thread.
        if (imgReg == null)
            imgReg = new ImageRegistry(Display.getCurrent());

        ImageDescriptor oldDesc = imgReg.getDescriptor(key);
        if (oldDesc != null && oldDesc.equals(imgDesc))
            return imgReg.get(key);

        imgReg.put(key, imgDesc);
        return imgReg.get(key);
    }

    @Override
    protected Image getPropertyFilterImage(Object element) {
        // Only marker id strings that resolve to a marker get a rendered icon. Anything else falls
        // back to the base image.
        IMarker marker = findMarker(element);
        if (marker != null)
            return getImage(marker.getId(), MarkerImageDescriptor
                    .createFromMarker(marker, MARKER_HEIGHT, MARKER_HEIGHT));
        return super.getPropertyFilterImage(element);
    }

    @Override
    protected String getPropertyFilterText(Object element) {
        String t = getMarkerName(element);
        if (t != null)
            return t;
        return super.getPropertyFilterText(element);
    }

    /**
     * Returns null unless the property is a String and a viewer with a sheet is present; the
     * marker sheet may also lack the id.
     */
    private IMarker findMarker(Object property) {
        if (property instanceof String) {
            String markerId = (String) property;
            if (getContributingViewer() != null) {
                ISheet sheet = (ISheet) getContributingViewer().getAdapter(
                        ISheet.class);
                if (sheet != null) {
                    return sheet.getOwnedWorkbook().getMarkerSheet()
                            .findMarker(markerId);
                }
            }
        }
        return null;
    }

    private String getMarkerName(Object property) {
        if (property instanceof String) {
            String markerId = (String) property;
            if (getContributingViewer() != null) {
                ISheet sheet = (ISheet) getContributingViewer().getAdapter(
                        ISheet.class);
                if (sheet != null) {
                    // A marker without a legend description yields null, and the caller then falls
                    // back to the base text.
                    return sheet.getLegend().getMarkerDescription(markerId);
                }
            }
        }
        return null;
    }
}
