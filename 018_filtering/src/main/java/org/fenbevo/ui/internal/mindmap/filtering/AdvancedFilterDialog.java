/*
 * Builds a resizable, modeless dialog with a wrapped description and a FilterViewer holding a
 * marker section and a label section. The sections are tied to the viewer of the active page of
 * the active graphical editor. That viewer is looked up once, when the dialog area is created, and
 * stays fixed if the user switches editors. With no graphical editor active, the sections get a
 * null viewer. The button bar has only a Close button.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

/**
 * A modeless dialog with the marker and label filter sections for the active page of the active
 * graphical editor. open() returns at once; the choices apply while the dialog is open.
 */
public class AdvancedFilterDialog extends Dialog {

    public AdvancedFilterDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
        // With blocking off, open returns as soon as the shell is shown instead of waiting for it
        // to close.
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.AdvancedFilterDialog_Title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Label description = new Label(composite, SWT.WRAP);
        description.setText(Messages.AdvancedFilterDialog_Discription_Label);
        description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        FilterViewer viewer = new FilterViewer(true);
        viewer.addSection(new MarkerFilterSection(2));
        viewer.addSection(new LabelFilterSection(2));
        viewer.createControl(composite);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These are size hints for the filter viewer's control. FILL with grab on both axes lets
        // the control grow with the dialog beyond them.
        data.widthHint = 300;
        data.heightHint = 360;
        viewer.getControl().setLayoutData(data);
        IGraphicalEditorPage page = findActivePage();
        viewer.setContributingViewer(page == null ? null : page.getViewer());
        return composite;
    }

    /**
     * Walks window, page and editor, any of which may be null. It returns null unless the active
     * editor is a graphical editor.
     */
    private static IGraphicalEditorPage findActivePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        IEditorPart editor = page == null ? null : page.getActiveEditor();
        if (editor instanceof IGraphicalEditor)
            return ((IGraphicalEditor) editor).getActivePageInstance();
        return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any other id is ignored. Close is the only button this dialog creates.
        if (buttonId == IDialogConstants.CLOSE_ID)
            close();
    }

}
