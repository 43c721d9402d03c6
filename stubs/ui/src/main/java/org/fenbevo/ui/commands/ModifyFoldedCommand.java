// Host stand-in: the host's command that folds or unfolds a topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.ModifyCommand;

public class ModifyFoldedCommand extends ModifyCommand {

    public ModifyFoldedCommand(ITopic topic, boolean folded) {
        super(topic, Boolean.valueOf(folded));
        setLabel(folded ? "Collapse" : "Extend"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected Object getValue(Object target) {
        return Boolean.valueOf(((ITopic) target).isFolded());
    }

    protected void setValue(Object target, Object value) {
        ((ITopic) target).setFolded(((Boolean) value).booleanValue());
    }

}
