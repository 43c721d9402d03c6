/*
 * Answers the expression-framework tests "canUndo" and "canRedo" by comparing the StyleEditModel's
 * own flag with the expected value. A null expected value returns the flag itself, and a Boolean
 * is compared directly. A String goes through Boolean.parseBoolean, so only "true" in any letter
 * case counts as true, and "TRUE" matches when the flag is true. Any other expected-value type
 * gives false.
 */
package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Assert;

/**
 * 
 * @see StyleEditModel
 */
public class StyleEditModelPropertyTester extends PropertyTester {

    private static final String PROP_CAN_UNDO = "canUndo"; //$NON-NLS-1$

    private static final String PROP_CAN_REDO = "canRedo"; //$NON-NLS-1$

    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        if (receiver instanceof StyleEditModel) {
            if (PROP_CAN_UNDO.equals(property))
                return matchCanUndo((StyleEditModel) receiver, expectedValue);
            else if (PROP_CAN_REDO.equals(property))
                return matchCanRedo((StyleEditModel) receiver, expectedValue);
        }
        // Reached for any other receiver or property name. Assert.isTrue(false) throws an
        // AssertionFailedException, so the return after it never runs.
        Assert.isTrue(false);
        return false;
    }

    private boolean matchCanUndo(StyleEditModel model, Object value) {
        boolean canUndo = model.canUndo();
        if (value == null)
            return canUndo;
        if (value instanceof String) {
            if (Boolean.parseBoolean((String) value) == canUndo)
                return true;
            return false;
        }
        if (value instanceof Boolean) {
            if (((Boolean) value).booleanValue() == canUndo)
                return true;
            return false;
        }
        return false;
    }

    private boolean matchCanRedo(StyleEditModel model, Object value) {
        boolean canRedo = model.canRedo();
        if (value == null)
            return canRedo;
        if (value instanceof String) {
            if (Boolean.parseBoolean((String) value) == canRedo)
                return true;
            return false;
        }
        if (value instanceof Boolean) {
            if (((Boolean) value).booleanValue() == canRedo)
                return true;
            return false;
        }
        return false;
    }

}
