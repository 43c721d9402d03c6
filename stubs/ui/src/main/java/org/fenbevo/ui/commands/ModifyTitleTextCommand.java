// Host stand-in: the host's command that changes the title of a topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITitled;
import org.fenbevo.gef.command.ModifyCommand;

/**
 * Sets the title text; undo puts the old one back.
 */
public class ModifyTitleTextCommand extends ModifyCommand {

    public ModifyTitleTextCommand(ITitled titled, String newTitle) {
        super(titled, newTitle);
    }

    protected Object getValue(Object target) {
        return ((ITitled) target).getTitleText();
    }

    protected void setValue(Object target, Object value) {
        ((ITitled) target).setTitleText((String) value);
    }

}
