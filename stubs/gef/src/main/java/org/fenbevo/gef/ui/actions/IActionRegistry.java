// Host stand-in: the action registry of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.actions;

import java.util.Collection;

import org.eclipse.jface.action.IAction;

/**
 * The actions of a viewer or window, by id.
 */
public interface IActionRegistry {

    IAction getAction(String id);

    Collection<IAction> getActions();

    void addAction(IAction action);

}
