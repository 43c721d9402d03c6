/*
 * Modal dialog asking whether to stop; it offers a stop button and Cancel, and open() blocks until
 * either one closes it.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmCloseDialog extends Dialog {
    public static final int BUTTON_STOP_ID = IDialogConstants.CLIENT_ID + 1;

    protected ConfirmCloseDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER
                | SWT.APPLICATION_MODAL);
        // Blocking on open means the caller reads the chosen return code directly from open().
        setBlockOnOpen(true);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.AudioNotesDialog_Title);
    }

    protected void initializeBounds() {
        Rectangle rect = getParentShell().getBounds();
        // The dialog is placed relative to the parent. For a 1000x800 parent at (0,0), x =
        // (1000-300)/2 = 350 and y = (800-200)/2 = 300, giving a size of 350x200.
        getShell().setBounds((rect.width - 300) / 2 + rect.x,
                (rect.height - 200) / 2 + rect.y, 350, 200);
        super.initializeBounds();

    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.AudioNotesDialog_Message);
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        return composite;
    }

    /**
     * Only the stop button sets a return code. Any other button, including Cancel, closes the
     * dialog with the return code left as it was.
     */
    protected void buttonPressed(int buttonId) {
        if (BUTTON_STOP_ID == buttonId) {
            setReturnCode(BUTTON_STOP_ID);
        }
        super.close();
    }

    /**
     * Neither button is the default button, so pressing Enter triggers neither.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BUTTON_STOP_ID,
                Messages.AudioNotesDialog_Button_Stop, false);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }
}
