// Host stand-in: the host's tool that edits a title in place.
package org.fenbevo.ui.tools;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ITitled;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.gef.tool.ITool;

/**
 * On its edit request it lays a text field over the target part's figure. Enter, or leaving the
 * field, puts the changed text on the command stack; Escape drops it. Either way the domain goes
 * back to its default tool.
 */
public class TitleEditTool extends AbstractTool {

    private Text text = null;

    private IPart part = null;

    /**
     * The request type that starts the editing.
     */
    protected String getEditRequestType() {
        return "edit"; //$NON-NLS-1$
    }

    protected String getInitialText(Object model) {
        return model instanceof ITitled ? ((ITitled) model).getTitleText() : null;
    }

    protected void setValue(Object model, String value) {
        ((ITitled) model).setTitleText(value);
    }

    public Text getText() {
        return text;
    }

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        IPart target = request.getPrimaryTarget();
        if (getEditRequestType().equals(request.getType()) && target instanceof IGraphicalPart
                && getInitialText(target.getModel()) != null)
            startEditing(target);
    }

    private void startEditing(IPart target) {
        IViewer viewer = getTargetViewer();
        Control control = viewer == null ? null : viewer.getControl();
        if (control == null || control.isDisposed())
            return;
        finish(false);
        part = target;
        Rectangle bounds = ((IGraphicalPart) target).getFigure().getBounds().getCopy();
        ((IGraphicalPart) target).getFigure().translateToAbsolute(bounds);
        text = new Text((org.eclipse.swt.widgets.Composite) control, SWT.BORDER | SWT.SINGLE);
        text.setText(getInitialText(target.getModel()));
        text.setBounds(bounds.x, bounds.y, Math.max(bounds.width, 80), bounds.height);
        text.selectAll();
        text.setFocus();
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                if (event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_ESCAPE) {
                    event.doit = false;
                    finish(false);
                } else if (event.type != SWT.Traverse) {
                    finish(true);
                }
            }
        };
        text.addListener(SWT.DefaultSelection, listener);
        text.addListener(SWT.FocusOut, listener);
        text.addListener(SWT.Traverse, listener);
    }

    /**
     * Ends the editing; with apply set, a changed text goes onto the domain's command stack.
     */
    public void finish(boolean apply) {
        if (text == null)
            return;
        Text field = text;
        IPart edited = part;
        text = null;
        part = null;
        String value = field.isDisposed() ? null : field.getText();
        if (!field.isDisposed())
            field.dispose();
        EditDomain domain = getDomain();
        if (apply && value != null && !value.equals(getInitialText(edited.getModel()))) {
            ICommandStack stack = domain == null ? null : domain.getCommandStack();
            if (stack != null)
                stack.execute(new ModifyCommand(edited.getModel(), value) {
                    protected Object getValue(Object target) {
                        return getInitialText(target);
                    }

                    protected void setValue(Object target, Object newValue) {
                        TitleEditTool.this.setValue(target, (String) newValue);
                    }
                });
        }
        if (domain != null && isActive())
            domain.setActiveTool(domain.getDefaultToolType());
    }

    @Override
    protected boolean handleMouseDown(MouseEvent me) {
        finish(true);
        return true;
    }

    @Override
    protected void onDeactivated(ITool nextTool) {
        finish(true);
    }

}
