/*
 * Action that undoes the last change of a StyleEditModel. setModel moves this action's listener
 * from the previous model to the new one and then refreshes. Every property change the model
 * reports calls update again, so the enablement and label follow the model's undo state. run
 * passes the model's undo context to the workbench operation history.
 */
package org.fenbevo.ui.internal.handlers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.fenbevo.ui.internal.styleeditor.StyleEditModel;

public class UndoStylePropertyChangeAction extends Action implements
        PropertyChangeListener {

    private StyleEditModel input = null;

    public void setModel(StyleEditModel model) {
        // The old model is unhooked so that it no longer refreshes this action after being
        // replaced. Passing null detaches the action and disables it.
        StyleEditModel oldModel = this.input;
        this.input = model;
        if (oldModel != null) {
            oldModel.removeListener(this);
        }
        if (this.input != null) {
            this.input.addListener(this);
        }
        update();
    }

    /**
     * Protected, so subclasses can change how enablement and label are derived from the model.
     */
    protected void update() {
        if (input == null) {
            setEnabled(false);
            setText(WorkbenchMessages.Workbench_undo);
        } else {
            setEnabled(input.canUndo());
            IUndoableOperation op = input.getUndoOperation();
            // With an operation present, the label reads for example "Undo Change Color" when the
            // message is "Undo" and the operation's label is "Change Color".
            setText(op == null ? WorkbenchMessages.Workbench_undo : NLS.bind(
                    "{0} {1}", WorkbenchMessages.Workbench_undo, op.getLabel())); //$NON-NLS-1$
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        update();
    }

    public void run() {
        if (input == null)
            return;
        final IUndoContext context = input.getUndoContext();
        if (context == null)
            return;
        // The undo runs inside a SafeRunner, so an exception from the operation is reported
        // instead of escaping the action. The progress monitor and UI info are passed as null.
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                IWorkbench workbench = PlatformUI.getWorkbench();
                workbench.getOperationSupport().getOperationHistory()
                        .undo(context, null, null);
            }
        });
    }

}
