/*
 * An undoable operation that sets one property of a StyleEditModel to a new value and can restore
 * the old one. It carries the model's undo context, so the model's history queries and dirty
 * listener see it. Execute, undo and redo each write the raw value through the model and fire a
 * PropertyChangeEvent with the operation as source; only execute passes the caller's propagation
 * id.
 */
package org.fenbevo.ui.internal.styleeditor;

import java.beans.PropertyChangeEvent;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.fenbevo.ui.properties.IPropertyDescriptor;

public class StylePropertyChangeOperation extends AbstractOperation {

    private final StyleEditModel model;

    private final String propertyName;

    /**
     * The effective value before the change, defaults included, as captured by
     * modifyPropertyValue; undo writes it back.
     */
    private final String oldValue;

    private final String newValue;

    private final String propagationId;

    public StylePropertyChangeOperation(StyleEditModel model,
            String propertyName, String oldValue, String newValue,
            String propagationId) {
        // The label is computed before the fields are set, from the model's descriptors.
        super(generateOperationLabel(model, propertyName));
        this.model = model;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.propagationId = propagationId;
        // Without this context the model's canUndo, isDirty and history listener would not see the
        // operation.
        addContext(model.getUndoContext());
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        performPropertyChange(newValue, propagationId);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        // Redo and undo pass no propagation id, so their events carry none.
        performPropertyChange(newValue, null);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        // Writes oldValue into properties even when it came from the defaults, so after an undo
        // the key holds that value explicitly.
        performPropertyChange(oldValue, null);
        return Status.OK_STATUS;
    }

    /**
     * The event's old value is the raw stored one, without defaults. PropertyChangeSupport fires
     * nothing when old and new are equal and not null.
     */
    private void performPropertyChange(String newValue, String propagationId) {
        String oldValue = model.doGetPropertyValue(propertyName);
        model.doSetPropertyValue(propertyName, newValue);
        PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName,
                oldValue, newValue);
        if (propagationId != null)
            evt.setPropagationId(propagationId);
        model.firePropertyChange(evt);
    }

    /**
     * Uses the first descriptor whose id equals propertyName; with no match, the generic label is
     * returned.
     */
    private static String generateOperationLabel(StyleEditModel model,
            String propertyName) {
        for (IPropertyDescriptor pd : model.getPropertyDescriptors()) {
            if (propertyName.equals(pd.getId())) {
                return NLS
                        .bind(StyleEditorMessages.StylePropertyChangeOperation_ModifyStyleProperty_actionName_withPropertyName,
                                pd.getDisplayName());
            }
        }
        return StyleEditorMessages.StylePropertyChangeOperation_ModifyStyleProperty_actionName;
    }
}
