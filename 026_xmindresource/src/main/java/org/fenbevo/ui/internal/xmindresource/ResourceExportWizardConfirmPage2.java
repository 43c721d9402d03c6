/*
 * Builds a page that shows the chosen export items in a viewer above the base page's target-file
 * controls, limiting the file dialog to .xrb bundles. Unlike the list-based variant, it takes a
 * map from each element to an image. The export wizard pushes that map in each time this page
 * becomes selected.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.fenbevo.ui.wizards.AbstractExportPage;

public class ResourceExportWizardConfirmPage2 extends AbstractExportPage {

    private static final String PAGE_CONFIRM_NAME = "org.fenbevo.ui.xmindresource.ResourceExportWizardConfirmPage2"; //$NON-NLS-1$
    private ResourceConfirmPageViewer2 confirmViewer;

    public ResourceExportWizardConfirmPage2() {
        super(PAGE_CONFIRM_NAME, Messages.ResourceExportWizardConfirmPage_title,
                null);
        setDescription(Messages.ResourceExportWizardConfirmPage_description);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        container.setLayout(layout);
        // Asks the parent to let this page fill the space both ways.
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        setControl(container);

        // Only the parent is passed, so this page sets no style or layout data on the viewer.
        confirmViewer = new ResourceConfirmPageViewer2(container);

        Control fileControl = createFileControls(container);
        // The file controls span the width but keep their natural height below the viewer.
        fileControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    @SuppressWarnings("nls")
    @Override
    protected void setDialogFilters(FileDialog dialog,
            List<String> filterNames, List<String> filterExtensions) {
        // Existing filters are replaced by one entry built from the localized filter label and the
        // "*.xrb" pattern.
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
     * Must follow createControl, because confirmViewer is null until then.
     * ResourceExportWizard2.pageChanged calls this only once the page is being shown.
     */
    public void setNeedConfirmSelectionMap(
            Map<Object, Image> needConfirmSelectionMap) {
        confirmViewer.setNeedConfirmSelectionMap(needConfirmSelectionMap);
    }
}
