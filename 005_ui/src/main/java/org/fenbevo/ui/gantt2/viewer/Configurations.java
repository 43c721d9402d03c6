/*
 * Keeps a folded or unfolded flag for each topic and tells registered listeners whenever a topic's
 * flag really changes. A topic never set reads as unfolded. toggleFolded and setFolded both go
 * through setFolded, which compares the old state with the new one and fires only on a difference.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.ITopic;

public class Configurations {

    private Map<ITopic, Boolean> foldingStatus = new HashMap<ITopic, Boolean>();

    private List<IFoldingStatusChangeListener> foldingStatusChangeListeners = new ArrayList<IFoldingStatusChangeListener>(
            2);

    public Configurations() {
    }

    public boolean isFolded(ITopic task) {
        // A missing entry and a stored false both count as unfolded.
        Boolean s = foldingStatus.get(task);
        if (s != null && s.booleanValue())
            return true;
        return false;
    }

    public void toggleFolded(ITopic task) {
        setFolded(task, !isFolded(task));
    }

    public void setFolded(ITopic task, boolean folded) {
        boolean oldFolded = isFolded(task);
        // The value is stored even when it is unchanged, so the topic gets an explicit entry.
        foldingStatus.put(task, folded);
        if (oldFolded != folded)
            fireFoldingStatusChanged(task, folded);
    }

    protected void fireFoldingStatusChanged(ITopic task, boolean folded) {
        // Iterates over an array snapshot, so a listener can add or remove listeners while being
        // notified without disturbing the loop.
        for (Object listener : foldingStatusChangeListeners.toArray()) {
            ((IFoldingStatusChangeListener) listener).foldingStatusChanged(
                    task, folded);
        }
    }

    public void addFoldingStatusChangeListener(IFoldingStatusChangeListener listener) {
        foldingStatusChangeListeners.add(listener);
    }

    public void removeFoldingStatusChangeListener(IFoldingStatusChangeListener listener) {
        foldingStatusChangeListeners.remove(listener);
    }

}
