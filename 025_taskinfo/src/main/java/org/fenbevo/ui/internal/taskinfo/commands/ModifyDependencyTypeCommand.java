package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable change of the type of a dependency (FS, SS, SF or FF): the "type" attribute of its
 * element.
 */
public class ModifyDependencyTypeCommand extends ModifyCommand {

    public ModifyDependencyTypeCommand(Dependency target,
            String newType) {
        super(target, newType);
        setLabel(TaskMessages.Command_ChangeDependencyType);
    }

    @Override
    protected Object getValue(Object target) {
        if (target instanceof Dependency) {
            return ((Dependency) target).getType();
        }
        return null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof Dependency) {
            Dependency dependency = (Dependency) target;
            dependency.getElement().setAttribute(Dependency.ATTR_TYPE,
                    (String) value);
            fireCoreEvent(dependency, value);
        }
    }

    /**
     * The dependency itself tells its listeners of the new type; the successor topic tells its own
     * listeners that its predecessors changed.
     */
    private void fireCoreEvent(Dependency dependency, Object value) {
        if (dependency.getCoreEventSupport() != null) {
            dependency.getCoreEventSupport().dispatchTargetChange(dependency,
                    Dependency.ATTR_TYPE, value);
        }
        ITopic topic = dependency.getSuccessor();
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange", //$NON-NLS-1$
                            "predecessors"); //$NON-NLS-1$
        }
    }

}
