// Host stand-in: the selection action of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.actions;

import org.eclipse.jface.viewers.ISelection;

/**
 * An action that updates its enabled state from the selection it is given.
 */
public interface ISelectionAction {

    void setSelection(ISelection selection);

}
