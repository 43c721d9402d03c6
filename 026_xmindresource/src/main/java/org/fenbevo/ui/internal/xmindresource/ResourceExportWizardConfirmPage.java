/*
 * Builds a page that lists the items chosen for export in a scrollable multi-select viewer above
 * the target-file controls from the base export page. It restricts the file dialog to the .xrb
 * bundle extension. The list shown comes from setNeedConfirmSelection, which is forwarded straight
 * to the viewer.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.fenbevo.ui.wizards.AbstractExportPage;

public class ResourceExportWizardConfirmPage extends AbstractExportPage {

    private static final String PAGE_CONFIRM_NAME = "org.fenbevo.ui.xmindresource.ResourceExportWizardConfirmPage"; //$NON-NLS-1$
    private ResourceConfirmPageViewer confirmViewer;

    public ResourceExportWizardConfirmPage() {
        super(PAGE_CONFIRM_NAME, Messages.ResourceExportWizardConfirmPage_title,
                null);
        setDescription(Messages.ResourceExportWizardConfirmPage_description);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // A single column stacks the viewer above the file controls.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        container.setLayout(layout);

        setControl(container);

        confirmViewer = new ResourceConfirmPageViewer(container,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                        | SWT.FULL_SELECTION);
        // The viewer is initialized before it gets layout data, so its control exists when
        // setLayoutData is applied.
        confirmViewer.initViewer();
        // The viewer takes all spare space both ways. The file row below gets full width but only
        // its natural height.
        confirmViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        Control fileControl = createFileControls(container);
        fileControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    @SuppressWarnings("nls")
    @Override
    protected void setDialogFilters(FileDialog dialog,
            List<String> filterNames, List<String> filterExtensions) {
        // Any filters already supplied are discarded, leaving one entry such as "label (*.xrb)"
        // paired with the "*.xrb" pattern.
        filterNames.clear();
        String filterName = "*.xrb";
        filterNames
                .add(NLS.bind(
                        "{0} ({1})",
                        Messages.ResourceImportExportWizardPage_FilterName,
                        filterName));
        filterExtensions.clear();
        filterExtensions.add(filterName);
        super.setDialogFilters(dialog, filterNames, filterExtensions);
    }

    /**
     * Valid only after createControl has run. Before that confirmViewer is null and this call
     * throws NullPointerException.
     */
    public void setNeedConfirmSelection(List<Object> needConfirmSelection) {
        confirmViewer.setNeedConfirmSelection(needConfirmSelection);
    }
}
