// Host stand-in: the action registry of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;

/**
 * Keeps the actions in the order they were added; an action replaces the one with its id.
 */
public class ActionRegistry implements IActionRegistry {

    private final Map<String, IAction> actions = new LinkedHashMap<String, IAction>();

    public IAction getAction(String id) {
        return id == null ? null : actions.get(id);
    }

    public Collection<IAction> getActions() {
        return new ArrayList<IAction>(actions.values());
    }

    public void addAction(IAction action) {
        actions.put(action.getId(), action);
    }

}
