/*
 * Dims every topic that fails the marker filter or the label filter, and passes each filter change
 * on to the service's own listeners. A dimmer figure on the viewer's feedback layer walks the part
 * tree on each paint and fills a translucent rectangle over each failing topic. Nothing is cached,
 * so any change needs only a repaint. Filter changes, a change of shade and events from the
 * sheet's marker and label reference counters all lead to that repaint. activate() must run before
 * deactivate(), which reads the register that activate() creates.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.util.ILabelRefCounter;
import org.fenbevo.core.util.IMarkerRefCounter;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.service.GraphicalViewerService;

/**
 * The marker filter and the label filter of one graphical viewer. While a filter is set, every
 * topic that does not pass both is dimmed: covered in black (darker) or in white (lighter). The
 * service's listeners hear of each change of either filter.
 */
public class FilterService extends GraphicalViewerService implements
        IPropertyFilterListener, ICoreEventListener {

    /**
     * 0x60 is 96 of 255, so the cover is about 38% opaque and a dimmed topic still shows through.
     */
    private static final int DIM_ALPHA = 0x60;

    private final MarkerFilter markerFilter = new MarkerFilter();

    private final LabelFilter labelFilter = new LabelFilter();

    private final List<IPropertyFilterListener> listeners = new ArrayList<IPropertyFilterListener>();

    private boolean darker = false;

    private final IFigure dimmer = new Figure() {

        /**
         * The mouse goes through to the topics.
         */
        public boolean containsPoint(int x, int y) {
            return false;
        }

        protected void paintFigure(Graphics graphics) {
            // With no filter set every topic passes, so the walk is skipped and nothing is drawn.
            if (!hasFilter())
                return;
            graphics.setAlpha(DIM_ALPHA);
            graphics.setBackgroundColor(darker ? ColorConstants.black : ColorConstants.white);
            // The alpha and colour set here hold for every rectangle filled during the walk.
            dim(getViewer().getRootPart(), graphics);
        }

        private void dim(IPart part, Graphics graphics) {
            if (part instanceof IGraphicalPart && part.getModel() instanceof ITopic
                    && !passes(part.getModel())) {
                IFigure figure = ((IGraphicalPart) part).getFigure();
                // A copy, since the two translations below change the rectangle in place and must
                // not alter the figure's own bounds.
                Rectangle bounds = figure.getBounds().getCopy();
                figure.translateToAbsolute(bounds);
                // The rectangle goes from the topic figure's coordinates up to absolute, then down
                // into the dimmer's, so the fill lands over the topic however the layers are
                // scrolled or scaled.
                translateToRelative(bounds);
                graphics.fillRectangle(bounds);
            }
            // The walk goes on into children whether or not this part was dimmed, so each subtopic
            // is judged on its own.
            for (IPart child : part.getChildren())
                dim(child, graphics);
        }
    };

    private final FigureListener layerListener = new FigureListener() {
        public void figureMoved(IFigure source) {
            // Called on each bounds change of the layer, so the dimmer stays exactly over it.
            dimmer.setBounds(source.getBounds());
        }
    };

    private ICoreEventRegister register = null;

    public FilterService(IGraphicalViewer viewer) {
        super(viewer);
        markerFilter.addPropertyFilterListener(this);
        labelFilter.addPropertyFilterListener(this);
    }

    /**
     * Puts the dimmer over the topics and follows the changes of the sheet's markers and labels.
     */
    @Override
    protected void activate() {
        Layer layer = getViewer().getLayer(GEF.LAYER_FEEDBACK);
        if (layer != null) {
            // Without a feedback layer the dimmer is never shown, but filter listeners and core
            // events still work.
            layer.add(dimmer);
            dimmer.setBounds(layer.getBounds());
            layer.addFigureListener(layerListener);
        }
        register = new CoreEventRegister(this);
        ISheet sheet = getViewer().getAdapter(ISheet.class);
        if (sheet != null) {
            // Each register call binds the event type to the source set just before it, so the
            // marker counter and then the label counter report reference changes.
            register.setNextSourceFrom(sheet.getAdapter(IMarkerRefCounter.class));
            register.register("resourceRefs"); //$NON-NLS-1$
            register.setNextSourceFrom(sheet.getAdapter(ILabelRefCounter.class));
            register.register("resourceRefs"); //$NON-NLS-1$
        }
    }

    @Override
    protected void deactivate() {
        register.unregisterAll();
        if (dimmer.getParent() != null) {
            // The listener comes off before the dimmer is removed, while getParent still returns
            // the layer.
            dimmer.getParent().removeFigureListener(layerListener);
            dimmer.getParent().remove(dimmer);
        }
    }

    public MarkerFilter getMarkerFilter() {
        return markerFilter;
    }

    public PropertyFilter getLabelFilter() {
        return labelFilter;
    }

    private boolean passes(Object element) {
        return markerFilter.passes(element) && labelFilter.passes(element);
    }

    public boolean hasFilter() {
        return markerFilter.hasFilter() || labelFilter.hasFilter();
    }

    /**
     * True when the two filters hold one property between them.
     */
    public boolean isSingleFilter() {
        // Counts properties across both filters: one marker and no labels gives 1 and true; one of
        // each gives 2 and false; none gives false.
        return markerFilter.getPropertyFilters().size()
                + labelFilter.getPropertyFilters().size() == 1;
    }

    public void removeAllFilters() {
        markerFilter.removeAllPropertyFilters();
        labelFilter.removeAllPropertyFilters();
    }

    public void setDarker(boolean darker) {
        // Setting the same shade again does no repaint.
        if (darker == this.darker)
            return;
        this.darker = darker;
        dimmer.repaint();
    }

    public void addFilterListener(IPropertyFilterListener listener) {
        listeners.add(listener);
    }

    public void removeFilterListener(IPropertyFilterListener listener) {
        listeners.remove(listener);
    }

    public void filterChanged(PropertyFilter filter) {
        dimmer.repaint();
        // Loops over a copy, so a listener can add or remove listeners while it is being told.
        for (IPropertyFilterListener listener : listeners
                .toArray(new IPropertyFilterListener[listeners.size()])) {
            listener.filterChanged(filter);
        }
    }

    /**
     * A topic of the sheet changed its markers or labels, or came or went.
     */
    public void handleCoreEvent(CoreEvent event) {
        // Which topics pass may have changed, and paintFigure tests them afresh, so a repaint is
        // enough.
        dimmer.repaint();
    }

}
