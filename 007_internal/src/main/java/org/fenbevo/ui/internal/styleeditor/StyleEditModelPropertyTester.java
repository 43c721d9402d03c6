/*
 * Answers the "canUndo" and "canRedo" expression tests for a StyleEditModel receiver by asking the
 * model's undo context and comparing the result with the expected value. Any other receiver or
 * property fails an Eclipse assertion instead of returning.
 */
package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Assert;

public class StyleEditModelPropertyTester extends PropertyTester {

    private static final String PROP_CAN_UNDO = "canUndo"; //$NON-NLS-1$

    private static final String PROP_CAN_REDO = "canRedo"; //$NON-NLS-1$

    public StyleEditModelPropertyTester() {
        super();
    }

    /**
     * Both checks go to the model's history queries; falling through to Assert.isTrue(false)
     * throws an AssertionFailedException.
     */
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        if (receiver instanceof StyleEditModel) {
            if (PROP_CAN_UNDO.equals(property)) {
                return matchCanUndo((StyleEditModel) receiver, expectedValue);
            } else if (PROP_CAN_REDO.equals(property)) {
                return matchCanRedo((StyleEditModel) receiver, expectedValue);
            }
        }
        Assert.isTrue(false);
        return false;
    }

    /**
     * With no expected value, the result is the model's canUndo. A String is read with
     * Boolean.parseBoolean, so "TRUE" means true and "yes" means false. A Boolean is compared
     * directly, and any other type never matches.
     */
    private boolean matchCanUndo(StyleEditModel model, Object expectedValue) {
        boolean canUndo = model.canUndo();
        if (expectedValue == null)
            return canUndo;

        if (expectedValue instanceof String) {
            if (Boolean.parseBoolean((String) expectedValue) == canUndo)
                return true;

            return false;
        } else if (expectedValue instanceof Boolean) {
            if (((Boolean) expectedValue).booleanValue() == canUndo)
                return true;

            return false;
        } else {
            return false;
        }
    }

    /**
     * Same matching as matchCanUndo, applied to the model's canRedo.
     */
    private boolean matchCanRedo(StyleEditModel model, Object expectedValue) {
        boolean canRedo = model.canRedo();
        if (expectedValue == null)
            return canRedo;

        if (expectedValue instanceof String) {
            if (Boolean.parseBoolean((String) expectedValue) == canRedo)
                return true;

            return false;
        } else if (expectedValue instanceof Boolean) {
            if (((Boolean) expectedValue).booleanValue() == canRedo)
                return true;

            return false;
        } else {
            return false;
        }
    }

}
