/*
 * Shows a given block of text in a modal JFace dialog, in a read-only scrollable text area with
 * only an OK button.
 */
package org.fenbevo.ui.internal.mindmap.merging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MergeOutputDialog extends Dialog {

    /**
     * Set once by the constructor and copied into the widget when the dialog area is built.
     */
    private final String text;

    public MergeOutputDialog(Shell parentShell, String text) {
        super(parentShell);
        this.text = text;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(MergeMessages.Merge_consoleName);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The base composite uses a GridLayout, so the GridData below takes effect.
        Composite composite = (Composite) super.createDialogArea(parent);

        Text widget = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.READ_ONLY);
        GridData widgetLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Hints set the starting size; fill plus grab lets the area grow with the window.
        widgetLayoutData.widthHint = 480;
        widgetLayoutData.heightHint = 260;
        widget.setLayoutData(widgetLayoutData);
        widget.setText(text);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK is created, as the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
    }
}
