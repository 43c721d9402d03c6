package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.Command;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's duration, kept in the form that DurationInfo.parseDuration reads in
 * a "duration" child of the task extension.
 */
public class ModifyDurationCommand extends ModifyTaskInfoContentCommand {

    public ModifyDurationCommand(ITopic target, DurationInfo newModalValue) {
        super(target, newModalValue == null ? null : newModalValue.toString(),
                "duration"); //$NON-NLS-1$
        setLabel(newModalValue == null
                ? TaskMessages.ResetTaskDurationCommand_label
                : TaskMessages.ModifyTaskDurationCommand_label);
    }

    /**
     * A command that deletes the topic's duration.
     */
    public static Command createRemoveDurationCommand(ITopic target) {
        return new ModifyDurationCommand(target, null);
    }

}
