package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's check point flag. The flag is kept as the "check-point" attribute of
 * the "org.fenbevo.ui.taskInfo" extension's content: "true" when set, removed when cleared.
 */
public class ModifyCheckPointCommand extends ModifyCommand {

    public ModifyCheckPointCommand(ITopic target, boolean newModalValue) {
        super(target, Boolean.valueOf(newModalValue));
        setLabel(TaskMessages.Command_ModifyCheckPoint);
    }

    /**
     * A missing extension or attribute, or any text other than "true", reads as false.
     */
    @Override
    protected Object getValue(Object target) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;
            ITopicExtension extension = topic
                    .getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
            if (extension != null) {
                ITopicExtensionElement content = extension.getContent();
                return Boolean.valueOf(Boolean.parseBoolean(
                        content.getAttribute("check-point"))); //$NON-NLS-1$
            }
        }
        return Boolean.FALSE;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;

            if (Boolean.TRUE.equals(value)) {
                ITopicExtension extension = topic
                        .createExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                extension.getContent().setAttribute("check-point", //$NON-NLS-1$
                        "true"); //$NON-NLS-1$
            } else {
                // Clearing never creates the extension, so clearing a plain topic leaves it
                // plain.
                ITopicExtension extension = topic
                        .getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                if (extension != null) {
                    extension.getContent().setAttribute("check-point", //$NON-NLS-1$
                            null);
                }
            }
            fireCoreEvent(topic);
        }
    }

    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange", //$NON-NLS-1$
                            "check-point"); //$NON-NLS-1$
        }
    }

}
