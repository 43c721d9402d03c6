// Host stand-in: the mind-map editor's encryption dialog.
package org.fenbevo.ui.internal.editor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.IWorkbook;

/**
 * Asks twice for the password that the workbook is encrypted with when it is saved; an empty
 * password saves it plainly again. OK is enabled while both entries agree.
 */
public class EncryptionDialog extends Dialog {

    private final IWorkbook workbook;

    private Text password;

    private Text confirmation;

    public EncryptionDialog(Shell parent, IWorkbook workbook) {
        super(parent);
        this.workbook = workbook;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Encrypt Workbook"); //$NON-NLS-1$
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 2;
        password = createField(area, "Password:"); //$NON-NLS-1$
        confirmation = createField(area, "Confirm password:"); //$NON-NLS-1$
        Label note = new Label(area, SWT.WRAP);
        note.setText("The workbook is encrypted with the password when it is saved."); //$NON-NLS-1$
        note.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return area;
    }

    private Text createField(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(
                password.getText().equals(confirmation.getText())));
        return text;
    }

    @Override
    protected void okPressed() {
        workbook.setPassword(password.getText().isEmpty() ? null : password.getText());
        super.okPressed();
    }

}
