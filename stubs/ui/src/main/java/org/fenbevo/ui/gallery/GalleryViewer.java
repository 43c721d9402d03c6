// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.IEditPolicy;

/**
 * Shows the elements of its content provider (by default, of an array or collection input) as
 * frames in rows (see GalleryPartFactory), titled by its label provider; a double click or Enter
 * opens the selection, and so does a click with the property
 * "org.fenbevo.ui.gallery.singleClickToOpen" (see GallerySelectTool). The arrow keys ask the edit
 * domain's policy "org.fenbevo.ui.gallery.editPolicy.navigable" to move the selection; with the
 * property "org.fenbevo.ui.gallery.wrap" the rows wrap at the viewer's width.
 */
public class GalleryViewer extends GraphicalViewer {

    /** Value of the property "org.fenbevo.ui.gallery.titlePlacement": titles under frames. */
    public static final Integer TITLE_BOTTOM = Integer.valueOf(1024);

    private IBaseLabelProvider labelProvider;

    private IStructuredContentProvider contentProvider = ArrayContentProvider.getInstance();

    private ViewerComparator comparator;

    private IFilter titleEditingApprover;

    private final List<IOpenListener> openListeners = new ArrayList<IOpenListener>();

    /**
     * The layout of a frame's content, under the name the gallery's subclasses use.
     */
    public static class DecoratedContainerLayout extends
            org.fenbevo.ui.gallery.DecoratedContainerLayout {
    }

    /**
     * Stands for this viewer where JFace asks for a Viewer, as the source of an OpenEvent.
     */
    private final Viewer jfaceViewer = new Viewer() {

        public Control getControl() {
            return GalleryViewer.this.getControl();
        }

        public Object getInput() {
            return GalleryViewer.this.getInput();
        }

        public ISelection getSelection() {
            return GalleryViewer.this.getSelection();
        }

        public void refresh() {
            GalleryViewer.this.refresh();
        }

        public void setInput(Object input) {
            GalleryViewer.this.setInput(input);
        }

        public void setSelection(ISelection selection, boolean reveal) {
            GalleryViewer.this.setSelection(selection, reveal);
        }
    };

    public GalleryViewer() {
        setPartFactory(new GalleryPartFactory());
    }

    @Override
    protected void hookControl(Control control) {
        super.hookControl(control);
        control.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
                fireOpen();
            }
        });
        control.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.CR)
                fireOpen();
            else if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT
                    || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN)
                navigate(e.keyCode);
        });
        getViewport().setContentsTracksWidth(
                getProperties().getBoolean("org.fenbevo.ui.gallery.wrap", false)); //$NON-NLS-1$
    }

    private void navigate(int direction) {
        IEditPolicy policy = getEditDomain() == null ? null : getEditDomain().getEditPolicy(
                null, "org.fenbevo.ui.gallery.editPolicy.navigable"); //$NON-NLS-1$
        if (policy != null && policy.understands(GalleryNavigablePolicy.REQ_NAVIGATE))
            policy.handle(new Request(GalleryNavigablePolicy.REQ_NAVIGATE).setViewer(this)
                    .setParameter("direction", Integer.valueOf(direction))); //$NON-NLS-1$
    }

    /**
     * Tells the open listeners that the selection is opened.
     */
    public void fireOpen() {
        OpenEvent event = new OpenEvent(jfaceViewer, getSelection());
        for (IOpenListener listener : new ArrayList<IOpenListener>(openListeners))
            listener.open(event);
    }

    public void setLabelProvider(IBaseLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public IBaseLabelProvider getLabelProvider() {
        return labelProvider;
    }

    public void setContentProvider(IStructuredContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public IStructuredContentProvider getContentProvider() {
        return contentProvider;
    }

    public void setComparator(ViewerComparator comparator) {
        this.comparator = comparator;
    }

    public void setSorter(ViewerSorter sorter) {
        this.comparator = sorter;
    }

    public void setTitleEditingApprover(IFilter approver) {
        this.titleEditingApprover = approver;
    }

    public void addOpenListener(IOpenListener listener) {
        openListeners.add(listener);
    }

    /**
     * @return the content provider's elements of the input, in the comparator's order
     */
    public Object[] getSortedElements() {
        if (contentProvider == null || getInput() == null)
            return new Object[0];
        Object[] elements = contentProvider.getElements(getInput());
        if (comparator != null)
            Arrays.sort(elements, (a, b) -> comparator.compare(null, a, b));
        return elements;
    }

    /**
     * Builds the frames again for the current elements.
     */
    public void refresh() {
        if (getRootPart().getContents() != null)
            getRootPart().getContents().refresh();
    }

    /**
     * Shows every element's label again.
     */
    public void update() {
        IPart contents = getRootPart().getContents();
        if (contents != null)
            update(contents.getChildren().stream().map(IPart::getModel).toArray());
    }

    /**
     * Shows the elements' labels again.
     */
    public void update(Object[] elements) {
        for (Object element : elements) {
            IPart part = findPart(element);
            if (part != null)
                part.refresh();
        }
    }

    public void scrollToY(int y) {
        if (getCanvas() != null && !getCanvas().isDisposed())
            getCanvas().scrollToY(y);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IBaseLabelProvider.class)
            return adapter.cast(labelProvider);
        return super.getAdapter(adapter);
    }

}
