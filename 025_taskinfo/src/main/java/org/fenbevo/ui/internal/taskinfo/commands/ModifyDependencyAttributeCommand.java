/*
 * Reads and writes one named attribute on a Dependency's element through the ModifyCommand
 * getValue and setValue hooks, then notifies both the dependency and its successor topic.
 * Subclasses choose the attribute, as the predecessor command does with the task-id attribute.
 */
package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.Dependency;

/**
 * Undoable change of one attribute of a dependency's element.
 */
public abstract class ModifyDependencyAttributeCommand extends ModifyCommand {

    /**
     * Set once by the subclass; every read, write and event below uses this same name.
     */
    private final String attribute;

    protected ModifyDependencyAttributeCommand(Dependency target,
            String attribute, String newValue) {
        super(target, newValue);
        this.attribute = attribute;
    }

    @Override
    protected Object getValue(Object target) {
        if (target instanceof Dependency) {
            return ((Dependency) target).getElement().getAttribute(attribute);
        }
        // Any target that is not a Dependency reads as null.
        return null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof Dependency) {
            Dependency dependency = (Dependency) target;
            // The value is cast to String, so only String or null values fit here.
            dependency.getElement().setAttribute(attribute, (String) value);
            fireCoreEvent(dependency, value);
        }
    }

    /**
     * The dependency itself tells its listeners of the new value; the successor topic tells its
     * own listeners that its predecessors changed.
     */
    private void fireCoreEvent(Dependency dependency, Object value) {
        // Without event support on the dependency, only the successor topic is notified.
        if (dependency.getCoreEventSupport() != null) {
            dependency.getCoreEventSupport().dispatchTargetChange(dependency,
                    attribute, value);
        }
        // Same "taskInfoChange"/"predecessors" pair that AddDependencyCommand fires, so one
        // listener sees both additions and edits.
        ITopic topic = dependency.getSuccessor();
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange", //$NON-NLS-1$
                            "predecessors"); //$NON-NLS-1$
        }
    }

}
