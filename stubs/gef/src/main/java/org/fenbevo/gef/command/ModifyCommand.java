// Host stand-in: the value-changing command of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets one new value on its target. Each run reads the old value first, so undo puts it back.
 * Subclasses say how the value is read and written.
 */
public abstract class ModifyCommand extends SourceCommand {

    private Object newValue;

    private List<Object> oldValues = new ArrayList<Object>();

    public ModifyCommand(Object target, Object newValue) {
        super(target);
        this.newValue = newValue;
    }

    protected abstract Object getValue(Object target);

    protected abstract void setValue(Object target, Object value);

    public void redo() {
        oldValues.clear();
        for (Object target : getSources()) {
            oldValues.add(getValue(target));
            setValue(target, newValue);
        }
        super.redo();
    }

    public void undo() {
        List<Object> targets = getSources();
        for (int i = Math.min(targets.size(), oldValues.size()) - 1; i >= 0; i--) {
            setValue(targets.get(i), oldValues.get(i));
        }
        super.undo();
    }

}
