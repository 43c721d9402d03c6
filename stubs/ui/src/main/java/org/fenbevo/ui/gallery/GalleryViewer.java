// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.part.IPart;

/**
 * Shows the elements of its content provider as frames in rows (see GalleryPartFactory), titled
 * by its label provider; a double click opens the selection.
 */
public class GalleryViewer extends GraphicalViewer {

    /** Value of the property "org.fenbevo.ui.gallery.titlePlacement": titles under frames. */
    public static final Integer TITLE_BOTTOM = Integer.valueOf(1024);

    private IBaseLabelProvider labelProvider;

    private IStructuredContentProvider contentProvider;

    private ViewerComparator comparator;

    private IFilter titleEditingApprover;

    private final List<IOpenListener> openListeners = new ArrayList<IOpenListener>();

    public GalleryViewer() {
        setPartFactory(new GalleryPartFactory());
    }

    @Override
    protected void hookControl(Control control) {
        super.hookControl(control);
        control.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
                OpenEvent event = new OpenEvent(null, getSelection());
                for (IOpenListener listener : new ArrayList<IOpenListener>(openListeners))
                    listener.open(event);
            }
        });
    }

    public void setLabelProvider(IBaseLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setContentProvider(IStructuredContentProvider contentProvider) {
        this.contentProvider = contentProvider;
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

    public IFilter getTitleEditingApprover() {
        return titleEditingApprover;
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
     * Shows the elements' labels again.
     */
    public void update(Object[] elements) {
        for (Object element : elements) {
            IPart part = findPart(element);
            if (part != null)
                part.refresh();
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IBaseLabelProvider.class)
            return adapter.cast(labelProvider);
        return super.getAdapter(adapter);
    }

}
