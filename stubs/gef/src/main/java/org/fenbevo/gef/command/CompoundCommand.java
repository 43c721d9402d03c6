// Host stand-in: the compound command of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its commands in order as one command, and undoes them in reverse order. Without a label of
 * its own it shows the label of its first command.
 */
public class CompoundCommand extends Command {

    private List<Command> commands = new ArrayList<Command>();

    public CompoundCommand(Command[] commands) {
        this(null, commands);
    }

    public CompoundCommand(List<Command> commands) {
        this(null, commands);
    }

    public CompoundCommand(String label, Command[] commands) {
        super(label);
        for (Command command : commands) {
            append(command);
        }
    }

    public CompoundCommand(String label, List<Command> commands) {
        super(label);
        for (Command command : commands) {
            append(command);
        }
    }

    /**
     * A null command is left out.
     */
    public void append(Command command) {
        if (command != null)
            commands.add(command);
    }

    public String getLabel() {
        String label = super.getLabel();
        if (label == null && !commands.isEmpty())
            return commands.get(0).getLabel();
        return label;
    }

    public boolean canExecute() {
        for (Command command : commands) {
            if (!command.canExecute())
                return false;
        }
        return true;
    }

    public boolean canUndo() {
        if (!super.canUndo())
            return false;
        for (Command command : commands) {
            if (!command.canUndo())
                return false;
        }
        return true;
    }

    public boolean canRedo() {
        if (!super.canRedo())
            return false;
        for (Command command : commands) {
            if (!command.canRedo())
                return false;
        }
        return true;
    }

    /**
     * Each command is executed, not redone, so that commands that tell the first run from a redo
     * see the first run.
     */
    public void execute() {
        for (Command command : commands) {
            command.execute();
        }
        super.redo();
    }

    public void redo() {
        for (Command command : commands) {
            command.redo();
        }
        super.redo();
    }

    public void undo() {
        for (int i = commands.size() - 1; i >= 0; i--) {
            commands.get(i).undo();
        }
        super.undo();
    }

}
