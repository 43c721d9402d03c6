/*
 * Abstract export page that, when the system property named by MSExportConstants.PROP_DEBUGGING is
 * set, adds a checkbox, a path field and a Browse button for a save-script directory. The path is
 * kept in the dialog settings under SAVE_SCRIPT_PATH, not in a field. createSaveScriptGroup reads
 * it for the initial widget state, handleWidgetEvent writes it as the checkbox or text changes,
 * and isPageCompletable reads it back. Events reach handleWidgetEvent through the base class's
 * hookWidget, and events from other widgets go on to the base class.
 */
package org.fenbevo.ui.internal.exports.msoffice;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.ui.internal.dialogs.DialogMessages;
import org.fenbevo.ui.wizards.DocumentExportPageBase;

public abstract class MSExportWizardPage extends DocumentExportPageBase {

    private Button saveScriptCheck;

    private Text saveScriptPathInputText;

    private Button saveScriptPathBrowseButton;

    public MSExportWizardPage(String pageName, String title) {
        super(pageName, title);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.fenbevo.ui.wizards.DocumentExportPageBase#createControl(org.eclipse
     * .swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        super.createControl(parent);
        // Only presence is tested, so any value, even an empty one, shows the controls; the cast
        // relies on the base class having set a Composite as the page control.
        if (System.getProperty(MSExportConstants.PROP_DEBUGGING) != null) {
            createSaveScriptGroup((Composite) getControl())
                    .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                            false));
        }
    }

    private Control createSaveScriptGroup(Composite parent) {
        Composite group = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 0;
        group.setLayout(layout);

        saveScriptCheck = new Button(group, SWT.CHECK);
        saveScriptCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        saveScriptCheck.setText(Messages.MSExportWizardPage_SaveScript_text);
        hookWidget(saveScriptCheck, SWT.Selection);

        Composite pathGroup = new Composite(group, SWT.NONE);
        GridLayout layout1 = new GridLayout(2, false);
        layout1.marginWidth = 0;
        layout1.marginHeight = 0;
        layout1.verticalSpacing = 0;
        layout1.horizontalSpacing = 5;
        pathGroup.setLayout(layout1);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Indents the path row under the checkbox.
        data.horizontalIndent = 15;
        pathGroup.setLayoutData(data);

        saveScriptPathInputText = new Text(pathGroup,
                SWT.SINGLE | SWT.BORDER);
        saveScriptPathInputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                true, true));
        hookWidget(saveScriptPathInputText, SWT.Modify);

        saveScriptPathBrowseButton = new Button(pathGroup, SWT.PUSH);
        saveScriptPathBrowseButton
                .setText(Messages.MSExportWizardPage_Browse_text);
        saveScriptPathBrowseButton
                .setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));
        hookWidget(saveScriptPathBrowseButton, SWT.Selection);

        // A stored non-empty path checks the box and fills the field; with none, the box is clear
        // and the field and Browse stay disabled.
        String saveScriptPath = getSaveScriptPath();
        boolean hasPath = saveScriptPath != null;
        saveScriptPathInputText.setEnabled(hasPath);
        saveScriptPathBrowseButton.setEnabled(hasPath);
        if (saveScriptPath != null) {
            saveScriptCheck.setSelection(true);
            saveScriptPathInputText.setText(saveScriptPath);
        } else {
            saveScriptCheck.setSelection(false);
            saveScriptPathInputText.setText(""); //$NON-NLS-1$
        }

        return group;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportPageBase#handleWidgetEvent(org.
     * eclipse.swt.widgets.Event)
     */
    protected void handleWidgetEvent(Event event) {
        Widget widget = event.widget;
        if (widget == saveScriptCheck) {
            boolean shouldSaveScript = shouldSaveScript();
            saveScriptPathInputText.setEnabled(shouldSaveScript);
            saveScriptPathBrowseButton.setEnabled(shouldSaveScript);
            // Checking copies the field's current text into the settings and unchecking passes
            // null; the field keeps its text, so checking again restores it.
            if (shouldSaveScript)
                setSaveScriptPath(saveScriptPathInputText.getText());
            else
                setSaveScriptPath(null);
            updateStatus();
        } else if (widget == saveScriptPathInputText) {
            // Edits are stored only while the box is checked.
            if (shouldSaveScript())
                setSaveScriptPath(saveScriptPathInputText.getText());
            updateStatus();
        } else if (widget == saveScriptPathBrowseButton) {
            // Browse only sets the text; SWT sends Modify for setText, so the new path is stored
            // through the text branch above.
            browseSaveScriptPath();
        } else {
            super.handleWidgetEvent(event);
        }
    }

    private void browseSaveScriptPath() {
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setFilterPath(saveScriptPathInputText.getText());
        dialog.setMessage(Messages.MSExportWizardPage_SelectSaveDirectory_text);
        dialog.setText(DialogMessages.Save_title);
        String path = dialog.open();
        // Cancelling the dialog leaves the field unchanged.
        if (path == null)
            return;

        saveScriptPathInputText.setText(path);
    }

    private boolean shouldSaveScript() {
        return saveScriptCheck.getSelection();
    }

    private void setSaveScriptPath(String path) {
        // An empty field is stored as null so it counts as no path.
        if ("".equals(path)) //$NON-NLS-1$
            path = null;

        IDialogSettings dialogSettings = getDialogSettings();
        // Without dialog settings nothing is stored, so getSaveScriptPath returns null and a
        // checked box keeps the page incomplete.
        if (dialogSettings == null)
            return;

        dialogSettings
                .put(MSExportConstants.SAVE_SCRIPT_PATH, path);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportPageBase#isPageCompletable()
     */
    protected boolean isPageCompletable() {
        // Completable when the base agrees and either the property is unset, the box is clear, or
        // a non-empty path is stored. The property test comes first, so saveScriptCheck, which is
        // created only when the property is set, is not read otherwise. Example: property set, box
        // checked and field empty gives false.
        return super.isPageCompletable() && (System.getProperty(
                MSExportConstants.PROP_DEBUGGING) == null
                || !shouldSaveScript() || hasSaveScriptPath());
    }

    private String getSaveScriptPath() {
        IDialogSettings dialogSettings = getDialogSettings();
        if (dialogSettings == null)
            return null;
        String path = dialogSettings
                .get(MSExportConstants.SAVE_SCRIPT_PATH);
        // Also treats an empty stored value as no path.
        if ("".equals(path)) //$NON-NLS-1$
            path = null;
        return path;
    }

    private boolean hasSaveScriptPath() {
        return getSaveScriptPath() != null;
    }

}
