// Host stand-in: the selection provider of a multi-page part, handing on to the active page's one.
package org.fenbevo.ui.tabfolder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class DelegatedSelectionProvider implements ISelectionProvider,
        ISelectionChangedListener {

    private ISelectionProvider delegate = null;

    private final List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

    private final List<ISelectionChangedListener> asyncListeners = new ArrayList<ISelectionChangedListener>();

    /**
     * Listens to the new delegate instead of the old one and tells every listener of its
     * selection.
     */
    public void setDelegate(ISelectionProvider delegate) {
        if (delegate == this.delegate)
            return;
        if (this.delegate != null)
            this.delegate.removeSelectionChangedListener(this);
        this.delegate = delegate;
        if (delegate != null)
            delegate.addSelectionChangedListener(this);
        fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
    }

    public ISelection getSelection() {
        return delegate == null ? StructuredSelection.EMPTY : delegate.getSelection();
    }

    public void setSelection(ISelection selection) {
        if (delegate != null)
            delegate.setSelection(selection);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener is told of a change later, in the display thread's next turn.
     */
    public void addAsyncSelectionChangedListener(ISelectionChangedListener listener) {
        asyncListeners.add(listener);
    }

    public void removeAsyncSelectionChangedListener(ISelectionChangedListener listener) {
        asyncListeners.remove(listener);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        fireSelectionChanged(new SelectionChangedEvent(this, event.getSelection()));
    }

    private void fireSelectionChanged(final SelectionChangedEvent event) {
        for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                listeners)) {
            listener.selectionChanged(event);
        }
        for (final ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                asyncListeners)) {
            Display.getCurrent().asyncExec(new Runnable() {
                public void run() {
                    if (asyncListeners.contains(listener))
                        listener.selectionChanged(event);
                }
            });
        }
    }

}
