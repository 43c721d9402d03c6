// Host stand-in: the working command stack of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Two lists: executed commands for undo, undone commands for redo. Executing a new command drops
 * the redo list.
 */
public class CommandStack implements ICommandStack {

    private List<Command> undoList = new ArrayList<Command>();

    private List<Command> redoList = new ArrayList<Command>();

    /**
     * The command on top of the undo list when the stack was last saved; null for an empty list.
     */
    private Command savedCommand = null;

    private List<ICommandStackListener> listeners = new ArrayList<ICommandStackListener>();

    public void execute(Command command) {
        if (command == null || !command.canExecute())
            return;
        command.execute();
        undoList.add(command);
        redoList.clear();
        fireChanged();
    }

    public void undo() {
        if (!canUndo())
            return;
        Command command = undoList.remove(undoList.size() - 1);
        command.undo();
        redoList.add(command);
        fireChanged();
    }

    public void redo() {
        if (!canRedo())
            return;
        Command command = redoList.remove(redoList.size() - 1);
        command.redo();
        undoList.add(command);
        fireChanged();
    }

    public boolean canUndo() {
        Command command = getUndoCommand();
        return command != null && command.canUndo();
    }

    public boolean canRedo() {
        Command command = getRedoCommand();
        return command != null && command.canRedo();
    }

    public String getUndoLabel() {
        return canUndo() ? getUndoCommand().getLabel() : null;
    }

    public String getRedoLabel() {
        return canRedo() ? getRedoCommand().getLabel() : null;
    }

    public boolean isDirty() {
        return getUndoCommand() != savedCommand;
    }

    public void markSaved() {
        savedCommand = getUndoCommand();
        fireChanged();
    }

    private Command getUndoCommand() {
        return undoList.isEmpty() ? null : undoList.get(undoList.size() - 1);
    }

    private Command getRedoCommand() {
        return redoList.isEmpty() ? null : redoList.get(redoList.size() - 1);
    }

    public void addCommandStackListener(ICommandStackListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeCommandStackListener(ICommandStackListener listener) {
        listeners.remove(listener);
    }

    protected void fireChanged() {
        for (ICommandStackListener listener : new ArrayList<ICommandStackListener>(
                listeners)) {
            listener.commandStackChanged(this);
        }
    }

}
