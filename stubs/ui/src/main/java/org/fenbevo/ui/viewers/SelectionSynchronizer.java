// Host stand-in: the selection synchronizer of the host's mind-map UI.
package org.fenbevo.ui.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Gives the selection of each of its providers to all the others. A primary provider also hands
 * its current selection to the others when it is added.
 */
public class SelectionSynchronizer implements ISelectionChangedListener {

    private List<ISelectionProvider> providers = new ArrayList<ISelectionProvider>();

    private boolean synchronizing = false;

    public void add(ISelectionProvider provider) {
        if (provider == null || providers.contains(provider))
            return;
        providers.add(provider);
        provider.addSelectionChangedListener(this);
    }

    public void addPrimary(ISelectionProvider provider) {
        add(provider);
        if (provider != null)
            selectionChanged(new SelectionChangedEvent(provider, provider
                    .getSelection()));
    }

    public void remove(ISelectionProvider provider) {
        if (providers.remove(provider))
            provider.removeSelectionChangedListener(this);
    }

    public void clear() {
        for (ISelectionProvider provider : new ArrayList<ISelectionProvider>(
                providers)) {
            remove(provider);
        }
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (synchronizing)
            return;
        synchronizing = true;
        try {
            for (ISelectionProvider provider : new ArrayList<ISelectionProvider>(
                    providers)) {
                if (provider != event.getSelectionProvider())
                    provider.setSelection(event.getSelection());
            }
        } finally {
            synchronizing = false;
        }
    }

}
