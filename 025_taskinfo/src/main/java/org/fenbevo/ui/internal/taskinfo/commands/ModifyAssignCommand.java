package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's assignee, kept in an "assigned-to" child of the task extension.
 */
public class ModifyAssignCommand extends ModifyTaskInfoContentCommand {

    public ModifyAssignCommand(ITopic target, String newModalValue) {
        super(target, newModalValue, "assigned-to"); //$NON-NLS-1$
        setLabel(TaskMessages.Command_ModifyAssignee);
    }

}
