// Host stand-in: the command stack of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

/**
 * Runs commands and keeps them for undo and redo.
 */
public interface ICommandStack {

    /**
     * A stack that only executes: nothing is kept, so there is nothing to undo or redo.
     */
    ICommandStack NULL = new ICommandStack() {

        public void execute(Command command) {
            if (command != null && command.canExecute()) {
                command.execute();
            }
        }

        public void undo() {
        }

        public void redo() {
        }

        public boolean canUndo() {
            return false;
        }

        public boolean canRedo() {
            return false;
        }

        public String getUndoLabel() {
            return null;
        }

        public String getRedoLabel() {
            return null;
        }

        public boolean isDirty() {
            return false;
        }

        public void markSaved() {
        }

        public void addCommandStackListener(ICommandStackListener listener) {
        }

        public void removeCommandStackListener(ICommandStackListener listener) {
        }

    };

    void execute(Command command);

    void undo();

    void redo();

    boolean canUndo();

    boolean canRedo();

    /**
     * The label of the command that undo() would undo, or null when there is none.
     */
    String getUndoLabel();

    String getRedoLabel();

    /**
     * True when the stack has moved away from the point of the last markSaved().
     */
    boolean isDirty();

    void markSaved();

    void addCommandStackListener(ICommandStackListener listener);

    void removeCommandStackListener(ICommandStackListener listener);

}
