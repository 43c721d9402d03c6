// Host stand-in: the command stack listener of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

/**
 * Told after every execute, undo and redo, so that Undo and Redo actions can update.
 */
public interface ICommandStackListener {

    void commandStackChanged(ICommandStack commandStack);

}
