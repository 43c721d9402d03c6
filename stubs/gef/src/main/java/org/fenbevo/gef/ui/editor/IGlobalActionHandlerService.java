// Host stand-in: the global action service of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

import org.eclipse.ui.IActionBars;

/**
 * An editor's global action handlers (undo, redo and the like), which a view can put into its own
 * action bars so that they keep working for the editor while the view is active.
 */
public interface IGlobalActionHandlerService {

    void addActionBars(IActionBars actionBars);

    void removeActionBars(IActionBars actionBars);

}
