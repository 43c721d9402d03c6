// Host stand-in: the undoable command of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

/**
 * A labelled, undoable unit of work. execute() runs redo(); subclasses do their work in redo() and
 * undo() and call the super methods last, which record whether the command is done or undone.
 */
public class Command {

    private String label;

    private boolean done = false;

    public Command() {
        this(null);
    }

    public Command(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return 0;
    }

    public boolean canExecute() {
        return true;
    }

    public boolean canUndo() {
        return done;
    }

    public boolean canRedo() {
        return !done;
    }

    public void execute() {
        redo();
    }

    public void redo() {
        done = true;
    }

    public void undo() {
        done = false;
    }

}
