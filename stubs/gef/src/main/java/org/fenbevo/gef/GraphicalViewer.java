// Host stand-in: the graphical viewer of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.gef.part.GraphicalRootPart;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.gef.part.PartRegistry;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.gef.tool.ITool;

/**
 * A viewer on a draw2d FigureCanvas. The root part's figure is the canvas's viewport; the part
 * factory makes the contents part from the input, and the parts below it. Mouse events on the
 * canvas go to the edit domain's active tool with the part under the mouse as their target.
 */
public class GraphicalViewer implements IGraphicalViewer {

    private FigureCanvas canvas = null;

    private EditDomain editDomain = null;

    private IPartFactory partFactory = null;

    private IRootPart rootPart = null;

    private Object input = null;

    private PartRegistry partRegistry = new PartRegistry();

    private List<IPart> selectedParts = new ArrayList<IPart>();

    private IPart preselectedPart = null;

    /**
     * The part the mouse was last over, for the entered and exited events.
     */
    private IPart mouseTarget = null;

    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();

    /**
     * The last mouse move on the canvas, for the tooltip.
     */
    private MouseEvent lastMouseMove = null;

    private ZoomManager zoomManager = null;

    private List<ISelectionChangedListener> preSelectionChangedListeners =
            new ArrayList<ISelectionChangedListener>();

    private IPartSearchCondition partSearchCondition = null;

    private List<ISelectionChangedListener> selectionChangedListeners =
            new ArrayList<ISelectionChangedListener>();

    private List<IInputChangedListener> inputChangedListeners =
            new ArrayList<IInputChangedListener>();

    private Properties properties = new Properties();

    private ISelectionSupport selectionSupport = null;

    private LightweightSystem lightweightSystem = null;

    public GraphicalViewer() {
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Lets the viewer share the properties of others; <code>null</code> keeps its own.
     */
    public void setProperties(Properties properties) {
        if (properties != null)
            this.properties = properties;
    }

    public Control createControl(Composite parent) {
        return createControl(parent, SWT.DOUBLE_BUFFERED);
    }

    /**
     * The control of a subclass's internalCreateControl that is a FigureCanvas becomes the
     * viewer's canvas.
     */
    public Control createControl(Composite parent, int style) {
        Control control = internalCreateControl(parent, style);
        if (control instanceof FigureCanvas)
            canvas = (FigureCanvas) control;
        hookControl(control);
        return control;
    }

    /**
     * @return what tells the selectable parts, or <code>null</code> when all are
     */
    public ISelectionSupport getSelectionSupport() {
        if (selectionSupport == null)
            selectionSupport = createSelectionSupport();
        return selectionSupport;
    }

    protected ISelectionSupport createSelectionSupport() {
        return null;
    }

    protected Control internalCreateControl(Composite parent, int style) {
        canvas = new FigureCanvas(parent, style, getLightweightSystem());
        canvas.setViewport(getViewport());
        return canvas;
    }

    protected void hookControl(Control control) {
        EventHandler handler = new EventHandler();
        control.addMouseListener(handler);
        control.addMouseMoveListener(handler);
        control.addKeyListener(handler);
        control.addTraverseListener(handler);
        control.addMouseTrackListener(handler);
        control.addDisposeListener(handler);
    }

    /**
     * Takes the parts and the services out of the viewer when the control goes.
     */
    protected void handleDispose(DisposeEvent e) {
        for (Object service : services.values()) {
            if (service instanceof GraphicalViewerService)
                ((GraphicalViewerService) service).dispose();
        }
        services.clear();
        clearSelectionStatus();
        mouseTarget = null;
        if (rootPart != null) {
            rootPart.getStatus().deactivate();
            rootPart.removeNotify();
        }
    }

    public Control getControl() {
        return canvas;
    }

    public FigureCanvas getCanvas() {
        return canvas;
    }

    /**
     * The canvas's; before there is a canvas, the one that the canvas will be made with.
     */
    public LightweightSystem getLightweightSystem() {
        if (canvas != null)
            return canvas.getLightweightSystem();
        if (lightweightSystem == null)
            lightweightSystem = new LightweightSystem();
        return lightweightSystem;
    }

    /**
     * The root part's figure when that is a viewport, otherwise the canvas's own viewport.
     */
    protected Viewport getViewport() {
        IRootPart root = getRootPart();
        if (root instanceof IGraphicalPart) {
            IFigure figure = ((IGraphicalPart) root).getFigure();
            if (figure instanceof Viewport)
                return (Viewport) figure;
        }
        return canvas == null ? null : canvas.getViewport();
    }

    public Layer getLayer(Object key) {
        IRootPart root = getRootPart();
        return root instanceof ILayerManager ? ((ILayerManager) root)
                .getLayer(key) : null;
    }

    /**
     * Keeps the service under the type; a GraphicalViewerService is activated.
     */
    public void installService(Class<?> serviceType, Object service) {
        services.put(serviceType, service);
        if (service instanceof GraphicalViewerService)
            ((GraphicalViewerService) service).setActive(true);
    }

    /**
     * Takes the service out and disposes it.
     */
    public void uninstallService(Class<?> serviceType) {
        Object service = services.remove(serviceType);
        if (service instanceof GraphicalViewerService)
            ((GraphicalViewerService) service).dispose();
    }

    public ILayerManager getLayerManager() {
        IRootPart root = getRootPart();
        return root instanceof ILayerManager ? (ILayerManager) root : null;
    }

    public ZoomManager getZoomManager() {
        if (zoomManager == null)
            zoomManager = new ZoomManager(this);
        return zoomManager;
    }

    public void updateToolTip() {
        LightweightSystem lws = getLightweightSystem();
        ITool tool = editDomain == null ? null : editDomain.getActiveTool();
        if (lws == null || lastMouseMove == null || !(tool instanceof AbstractTool))
            return;
        lws.getRootFigure().setToolTip(((AbstractTool) tool).getToolTip(lastMouseMove.target,
                lastMouseMove.cursorLocation));
    }

    public Object getService(Class<?> serviceType) {
        return services.get(serviceType);
    }

    public EditDomain getEditDomain() {
        return editDomain;
    }

    public void setEditDomain(EditDomain editDomain) {
        this.editDomain = editDomain;
    }

    public IPartFactory getPartFactory() {
        return partFactory;
    }

    public void setPartFactory(IPartFactory partFactory) {
        this.partFactory = partFactory;
    }

    public PartRegistry getPartRegistry() {
        return partRegistry;
    }

    /**
     * A GraphicalRootPart is made on first use when none was set.
     */
    public IRootPart getRootPart() {
        if (rootPart == null)
            setRootPart(new GraphicalRootPart());
        return rootPart;
    }

    public void setRootPart(IRootPart root) {
        if (root == rootPart)
            return;
        clearSelectionStatus();
        if (rootPart != null) {
            rootPart.getStatus().deactivate();
            rootPart.removeNotify();
            rootPart.setViewer(null);
        }
        rootPart = root;
        if (root != null) {
            root.setViewer(this);
            root.addNotify();
            root.getStatus().activate();
            if (input != null)
                root.setContents(createContents(root, input));
            if (canvas != null && !canvas.isDisposed())
                canvas.setViewport(getViewport());
        }
    }

    public Object getInput() {
        return input;
    }

    /**
     * Builds the parts anew, also for the same input. Models that were selected and still have a
     * part stay selected.
     */
    public void setInput(Object newInput) {
        Object oldInput = this.input;
        List<Object> oldSelection = getSelectedModels();
        clearSelectionStatus();
        mouseTarget = null;
        this.input = newInput;

        IRootPart root = getRootPart();
        root.setContents(null);
        root.setContents(createContents(root, newInput));

        List<IPart> parts = new ArrayList<IPart>();
        for (Object model : oldSelection) {
            IPart part = findPart(model);
            if (part != null && !parts.contains(part))
                parts.add(part);
        }
        applySelection(parts);
        if (!getSelectedModels().equals(oldSelection))
            fireSelectionChanged();
        fireInputChanged(newInput, oldInput);
    }

    protected IPart createContents(IRootPart root, Object input) {
        IPartFactory factory = getPartFactory();
        if (input == null || factory == null)
            return null;
        return factory.createPart(root, input);
    }

    public void addInputChangedListener(IInputChangedListener listener) {
        if (listener != null && !inputChangedListeners.contains(listener))
            inputChangedListeners.add(listener);
    }

    public void removeInputChangedListener(IInputChangedListener listener) {
        inputChangedListeners.remove(listener);
    }

    protected void fireInputChanged(Object newInput, Object oldInput) {
        for (IInputChangedListener listener : new ArrayList<IInputChangedListener>(
                inputChangedListeners)) {
            listener.inputChanged(this, newInput, oldInput);
        }
    }

    public IPart findPart(Object model) {
        return partRegistry.getPartByModel(model);
    }

    /**
     * The part whose figure is at, or nearest above, the figure at the point; the point is in
     * canvas coordinates.
     */
    public IPart findPart(int x, int y) {
        LightweightSystem lws = getLightweightSystem();
        if (lws == null)
            return null;
        IFigure figure = lws.getRootFigure().findFigureAt(x, y);
        while (figure != null) {
            IPart part = findPartByFigure(getRootPart(), figure);
            if (part != null)
                return part;
            figure = figure.getParent();
        }
        return null;
    }

    private IPart findPartByFigure(IPart part, IFigure figure) {
        if (part instanceof IGraphicalPart
                && ((IGraphicalPart) part).getFigure() == figure)
            return part;
        for (IPart child : part.getChildren()) {
            IPart found = findPartByFigure(child, figure);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The models of the selected parts.
     */
    public ISelection getSelection() {
        return new StructuredSelection(getSelectedModels());
    }

    private List<Object> getSelectedModels() {
        List<Object> models = new ArrayList<Object>(selectedParts.size());
        for (IPart part : selectedParts) {
            if (part.getModel() != null)
                models.add(part.getModel());
        }
        return models;
    }

    public void setSelection(ISelection selection) {
        setSelection(selection, false);
    }

    public void setSelection(ISelection selection, boolean reveal) {
        List<IPart> parts = new ArrayList<IPart>();
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toList()) {
                IPart part;
                if (element instanceof IPart) {
                    part = ((IPart) element).getSite().getViewer() == this ? (IPart) element
                            : null;
                } else {
                    part = findPart(element);
                }
                if (part != null && !parts.contains(part))
                    parts.add(part);
            }
        }
        if (!parts.equals(selectedParts)) {
            applySelection(parts);
            fireSelectionChanged();
        }
        if (reveal && !parts.isEmpty())
            reveal(parts.get(0));
    }

    private void applySelection(List<IPart> parts) {
        for (IPart part : selectedParts) {
            if (!parts.contains(part))
                part.getStatus().setSelected(false);
        }
        selectedParts = new ArrayList<IPart>(parts);
        for (IPart part : selectedParts) {
            part.getStatus().setSelected(true);
        }
    }

    /**
     * Clears the selected and preselected marks without telling the listeners.
     */
    private void clearSelectionStatus() {
        applySelection(new ArrayList<IPart>());
        setPreselected(null);
    }

    /**
     * Scrolls the canvas so that the part's figure is in view.
     */
    protected void reveal(IPart part) {
        Viewport viewport = getViewport();
        if (canvas == null || canvas.isDisposed() || viewport == null
                || !(part instanceof IGraphicalPart))
            return;
        IFigure figure = ((IGraphicalPart) part).getFigure();
        Rectangle r = figure.getBounds().getCopy();
        figure.translateToAbsolute(r);
        org.eclipse.swt.graphics.Rectangle area = canvas.getClientArea();
        Point location = viewport.getViewLocation();
        int x = location.x;
        int y = location.y;
        if (r.x < 0)
            x += r.x;
        else if (r.right() > area.width)
            x += Math.min(r.x, r.right() - area.width);
        if (r.y < 0)
            y += r.y;
        else if (r.bottom() > area.height)
            y += Math.min(r.y, r.bottom() - area.height);
        if (x != location.x || y != location.y)
            canvas.scrollTo(x, y);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (listener != null && !selectionChangedListeners.contains(listener))
            selectionChangedListeners.add(listener);
    }

    public void removeSelectionChangedListener(
            ISelectionChangedListener listener) {
        selectionChangedListeners.remove(listener);
    }

    protected void fireSelectionChanged() {
        SelectionChangedEvent event = new SelectionChangedEvent(this,
                getSelection());
        for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                selectionChangedListeners)) {
            listener.selectionChanged(event);
        }
    }

    public void setPreselected(Object element) {
        IPart part = element instanceof IPart ? (IPart) element
                : findPart(element);
        if (part == preselectedPart)
            return;
        if (preselectedPart != null)
            preselectedPart.getStatus().setPreSelected(false);
        preselectedPart = part;
        if (part != null)
            part.getStatus().setPreSelected(true);
        SelectionChangedEvent event = new SelectionChangedEvent(this,
                part == null || part.getModel() == null ? StructuredSelection.EMPTY
                        : new StructuredSelection(part.getModel()));
        for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                preSelectionChangedListeners)) {
            listener.selectionChanged(event);
        }
    }

    /**
     * Told of each change of the preselected part, with its model as the selection.
     */
    public void addPreSelectionChangedListener(
            ISelectionChangedListener listener) {
        if (listener != null && !preSelectionChangedListeners.contains(listener))
            preSelectionChangedListeners.add(listener);
    }

    public IPartSearchCondition getPartSearchCondition() {
        return partSearchCondition;
    }

    public void setPartSearchCondition(IPartSearchCondition condition) {
        this.partSearchCondition = condition;
    }

    /**
     * Builds the parts' children and views anew from their models.
     */
    public void refresh() {
        getRootPart().refresh();
    }

    public void scrollTo(int x, int y) {
        if (canvas != null && !canvas.isDisposed())
            canvas.scrollTo(x, y);
    }

    /**
     * The point of the contents at the middle of the visible area.
     */
    public Point getCenterPoint() {
        Viewport viewport = getViewport();
        Rectangle area = viewport.getClientArea();
        return viewport.getViewLocation().getTranslated(area.width / 2,
                area.height / 2);
    }

    /**
     * Scrolls so that the point of the contents is at the middle of the visible area.
     */
    public void center(Point point) {
        Rectangle area = getViewport().getClientArea();
        scrollTo(point.x - area.width / 2, point.y - area.height / 2);
    }

    public Point computeToControl(Point point, boolean fromLayer) {
        Point p = point.getCopy();
        if (fromLayer) {
            Layer layer = getLayer(GEF.LAYER_CONTENTS);
            if (layer != null)
                layer.translateToAbsolute(p);
        }
        return p;
    }

    public Point computeToDisplay(Point point, boolean fromLayer) {
        Point p = computeToControl(point, fromLayer);
        org.eclipse.swt.graphics.Point d = canvas.toDisplay(p.x, p.y);
        return new Point(d.x, d.y);
    }

    public IPart getPreselectedPart() {
        return preselectedPart;
    }

    /**
     * The viewer itself, its canvas, its input, or what the platform's adapter manager gives.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        if (adapter.isInstance(input))
            return adapter.cast(input);
        if (canvas != null && adapter.isInstance(canvas))
            return adapter.cast(canvas);
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    /**
     * The point goes into the coordinates of the contents layer.
     */
    protected MouseEvent createMouseEvent(int x, int y, IPart target,
            boolean leftOrRight) {
        Point location = new Point(x, y);
        Layer layer = getLayer(GEF.LAYER_CONTENTS);
        if (layer != null)
            layer.translateToRelative(location);
        return new MouseEvent(target, location, leftOrRight);
    }

    private class EventHandler implements MouseListener, MouseMoveListener,
            MouseTrackListener, KeyListener, TraverseListener, DisposeListener {

        public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null)
                domain.handleMouseDown(createMouseEvent(e.x, e.y,
                        findPart(e.x, e.y), e.button == 1),
                        GraphicalViewer.this);
        }

        public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null)
                domain.handleMouseUp(createMouseEvent(e.x, e.y,
                        findPart(e.x, e.y), e.button == 1),
                        GraphicalViewer.this);
        }

        public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null)
                domain.handleMouseDoubleClick(createMouseEvent(e.x, e.y,
                        findPart(e.x, e.y), e.button == 1),
                        GraphicalViewer.this);
        }

        public void mouseMove(org.eclipse.swt.events.MouseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain == null)
                return;
            boolean left = (e.stateMask & SWT.BUTTON1) != 0;
            IPart target = findPart(e.x, e.y);
            if (target != mouseTarget) {
                if (mouseTarget != null)
                    domain.handleMouseExited(createMouseEvent(e.x, e.y,
                            mouseTarget, left), GraphicalViewer.this);
                mouseTarget = target;
                if (target != null)
                    domain.handleMouseEntered(createMouseEvent(e.x, e.y,
                            target, left), GraphicalViewer.this);
            }
            lastMouseMove = createMouseEvent(e.x, e.y, target, left);
            domain.handleMouseMove(lastMouseMove, GraphicalViewer.this);
            ITool tool = domain.getActiveTool();
            if (tool != null && !canvas.isDisposed())
                canvas.setCursor(tool.getCurrentCursor(lastMouseMove.cursorLocation,
                        target));
        }

        public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null)
                domain.handleKeyDown(new KeyEvent(e.keyCode, e.stateMask, 0),
                        GraphicalViewer.this);
        }

        public void keyReleased(org.eclipse.swt.events.KeyEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null)
                domain.handleKeyUp(new KeyEvent(e.keyCode, e.stateMask, 0),
                        GraphicalViewer.this);
        }

        /**
         * A traversal that the tool consumes goes no further.
         */
        public void keyTraversed(TraverseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain == null)
                return;
            KeyEvent ke = new KeyEvent(e.keyCode, e.stateMask, e.detail);
            domain.handleKeyTraversed(ke, GraphicalViewer.this);
            if (ke.isConsumed())
                e.doit = false;
        }

        public void mouseEnter(org.eclipse.swt.events.MouseEvent e) {
        }

        public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
            EditDomain domain = getEditDomain();
            if (domain != null && mouseTarget != null)
                domain.handleMouseExited(createMouseEvent(e.x, e.y,
                        mouseTarget, false), GraphicalViewer.this);
            mouseTarget = null;
        }

        public void mouseHover(org.eclipse.swt.events.MouseEvent e) {
        }

        public void widgetDisposed(DisposeEvent e) {
            handleDispose(e);
        }

    }

}
