// Host stand-in: the host's popup that edits a topic's notes.
package org.fenbevo.ui.internal.notes;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * The plain-text notes of the part's topic in a popup. On close, changed notes go onto the command
 * stack of the part's edit domain.
 */
public class NotesPopup extends PopupDialog {

    private final ITopicPart topicPart;

    private Text text = null;

    private String oldNotes = null;

    /**
     * @param takeFocus       whether the popup takes the focus when it opens
     * @param persistLocation whether the popup opens where it was last closed
     */
    public NotesPopup(IWorkbenchWindow window, ITopicPart topicPart, boolean takeFocus,
            boolean persistLocation) {
        super(window.getShell(), SWT.RESIZE, takeFocus, persistLocation, persistLocation, false,
                false, null, null);
        this.topicPart = topicPart;
    }

    public ITopic getTopic() {
        return topicPart.getTopic();
    }

    public Text getText() {
        return text;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        text = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        oldNotes = getTopic().getNotes().getPlainText();
        text.setText(oldNotes == null ? "" : oldNotes); //$NON-NLS-1$
        return composite;
    }

    @Override
    protected Point getDefaultSize() {
        return new Point(300, 200);
    }

    @Override
    public boolean close() {
        if (text != null && !text.isDisposed())
            saveNotes(text.getText());
        return super.close();
    }

    private void saveNotes(String notes) {
        String newNotes = notes.length() == 0 ? null : notes;
        if (newNotes == null ? oldNotes == null : newNotes.equals(oldNotes))
            return;
        EditDomain domain = topicPart.getSite().getDomain();
        ICommandStack stack = domain == null ? null : domain.getCommandStack();
        if (stack == null)
            return;
        ModifyCommand command = new ModifyCommand(getTopic(), newNotes) {
            protected Object getValue(Object target) {
                return ((ITopic) target).getNotes().getPlainText();
            }

            protected void setValue(Object target, Object value) {
                ((ITopic) target).getNotes().setPlainText((String) value);
            }
        };
        command.setLabel("Modify Notes"); //$NON-NLS-1$
        stack.execute(command);
    }

}
