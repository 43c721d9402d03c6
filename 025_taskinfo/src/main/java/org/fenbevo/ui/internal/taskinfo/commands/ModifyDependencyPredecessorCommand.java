package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable change of the predecessor a dependency points to: the "task-id" attribute of its
 * element.
 */
public class ModifyDependencyPredecessorCommand extends ModifyDependencyAttributeCommand {

    public ModifyDependencyPredecessorCommand(Dependency target,
            String newPredecessorId) {
        super(target, Dependency.ATTR_TASK_ID, newPredecessorId);
        setLabel(TaskMessages.Command_ChangePredecessor);
    }

}
