package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable change of the type of a dependency (FS, SS, SF or FF): the "type" attribute of its
 * element.
 */
public class ModifyDependencyTypeCommand extends ModifyDependencyAttributeCommand {

    public ModifyDependencyTypeCommand(Dependency target,
            String newType) {
        super(target, Dependency.ATTR_TYPE, newType);
        setLabel(TaskMessages.Command_ChangeDependencyType);
    }

}
