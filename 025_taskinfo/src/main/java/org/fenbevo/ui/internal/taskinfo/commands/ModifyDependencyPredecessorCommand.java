package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable change of the predecessor a dependency points to: the "task-id" attribute of its
 * element.
 */
public class ModifyDependencyPredecessorCommand extends ModifyCommand {

    public ModifyDependencyPredecessorCommand(Dependency target,
            String newPredecessorId) {
        super(target, newPredecessorId);
        setLabel(TaskMessages.Command_ChangePredecessor);
    }

    @Override
    protected Object getValue(Object target) {
        if (target instanceof Dependency) {
            return ((Dependency) target).getTaskId();
        }
        return null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof Dependency) {
            Dependency dependency = (Dependency) target;
            dependency.getElement().setAttribute(Dependency.ATTR_TASK_ID,
                    (String) value);
            fireCoreEvent(dependency, value);
        }
    }

    /**
     * The dependency itself tells its listeners of the new id; the successor topic tells its own
     * listeners that its predecessors changed.
     */
    private void fireCoreEvent(Dependency dependency, Object value) {
        if (dependency.getCoreEventSupport() != null) {
            dependency.getCoreEventSupport().dispatchTargetChange(dependency,
                    Dependency.ATTR_TASK_ID, value);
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
