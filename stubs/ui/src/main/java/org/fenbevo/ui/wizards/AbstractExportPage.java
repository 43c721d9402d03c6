// Host stand-in: the base of the host's export wizard pages: the target file field with its Browse
// button, which starts with the suggested file name in the user's home folder.
package org.fenbevo.ui.wizards;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.ui.internal.dialogs.DialogMessages;

public abstract class AbstractExportPage extends WizardPage {

    private Text pathText = null;

    private Button browseButton = null;

    private Listener widgetListener = null;

    protected AbstractExportPage(String pageName, String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    protected AbstractExportWizard getCastedWizard() {
        return (AbstractExportWizard) getWizard();
    }

    protected Composite createFileControls(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        pathText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText("&Browse..."); //$NON-NLS-1$
        hookWidget(pathText, SWT.Modify);
        hookWidget(browseButton, SWT.Selection);
        pathText.setText(new File(System.getProperty("user.home"), //$NON-NLS-1$
                getSuggestedFileName()).getPath());
        return composite;
    }

    /**
     * The widget's events of the type go to handleWidgetEvent.
     */
    protected void hookWidget(Widget widget, int eventType) {
        if (widgetListener == null) {
            widgetListener = new Listener() {
                public void handleEvent(Event event) {
                    handleWidgetEvent(event);
                }
            };
        }
        widget.addListener(eventType, widgetListener);
    }

    protected void handleWidgetEvent(Event event) {
        if (event.widget == pathText) {
            getCastedWizard().setTargetPath(pathText.getText());
            updateStatus();
        } else if (event.widget == browseButton) {
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            dialog.setFileName(pathText.getText());
            setDialogFilters(dialog, new ArrayList<String>(), new ArrayList<String>());
            String path = dialog.open();
            if (path != null)
                pathText.setText(path);
        }
    }

    /**
     * Gives the Browse dialog the filters; subclasses put theirs in front of all files.
     */
    protected void setDialogFilters(FileDialog dialog, List<String> filterNames,
            List<String> filterExtensions) {
        filterNames.add(DialogMessages.AllFilesFilterName);
        filterExtensions.add("*.*"); //$NON-NLS-1$
        dialog.setFilterNames(filterNames.toArray(new String[filterNames.size()]));
        dialog.setFilterExtensions(filterExtensions.toArray(new String[filterExtensions.size()]));
    }

    protected void updateStatus() {
        setPageComplete(isPageCompletable());
    }

    protected boolean isPageCompletable() {
        return getCastedWizard().hasTargetPath();
    }

    protected String getSuggestedFileName() {
        return getCastedWizard().getSuggestedFileName();
    }

}
