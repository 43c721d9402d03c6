/*
 * Export wizard for .ppt files that doubles as the availability checker for its own
 * CheckAvailabilityPage. The pages come in a fixed order: VerifyWizardPage20121128, the check
 * page, then the file page, which the user reaches only once the check succeeds. createExporter
 * passes the number 1 to PPTExporter, the same number checkAvailability gives
 * PPTExporter.isVersionAvailable, so the exporter matches what was checked. Failures during export
 * are handled by the base wizard and also shown on the file page.
 */
package org.fenbevo.ui.internal.exports.msoffice;

import java.util.List;

import net.fenbevo.verify.ui.VerifyWizardPage20121128;

import org.eclipse.swt.widgets.FileDialog;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.internal.exports.ExportMessages;
import org.fenbevo.ui.internal.exports.ExportPlugin;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.wizards.DocumentExportWizard;
import org.fenbevo.ui.wizards.IExporter;

public class PPTExportWizard extends DocumentExportWizard implements
        IExportAvailabilityChecker {

    private class PPTExportPage extends PPTExportPageBase {

        public PPTExportPage() {
            super(PAGE_NAME, ExportMessages.PPTPage_title);
            setDescription(ExportMessages.PPTPage_description);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.fenbevo.ui.internal.exports.msoffice.PPTExportPageBase#getSuggestedFileName
         * ()
         */
        protected String getSuggestedFileName() {
            // Adds .ppt to the base name, turning Map into Map.ppt.
            return super.getSuggestedFileName() + FILE_EXT;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.fenbevo.ui.internal.exports.msoffice.PPTExportPageBase#setDialogFilters
         * (org.eclipse.swt.widgets.FileDialog , java.util.List, java.util.List)
         */
        protected void setDialogFilters(FileDialog dialog,
                List<String> filterNames, List<String> filterExtensions) {
            // Both lists take their entry at index 0, so name and pattern stay at matching
            // positions, ahead of what was already listed.
            filterNames.add(0, ExportMessages.PPTPage_FilterName);
            filterExtensions.add(0, "*" + FILE_EXT); //$NON-NLS-1$
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

    }

    private static final String PAGE_NAME = "org.fenbevo.ui.export.pptExportPage"; //$NON-NLS-1$

    /**
     * A section of its own keeps this wizard's saved options separate from those of the .pptx
     * wizard.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.export.ppt"; //$NON-NLS-1$

    private static final String FILE_EXT = ".ppt"; //$NON-NLS-1$

    /**
     * Assigned only in addValidPages; handleExportException dereferences it, so pages must be
     * added before an export error is reported.
     */
    private PPTExportPage page;

    public PPTExportWizard() {
        setWindowTitle(ExportMessages.PPTWizard_windowTitle);
        setDialogSettings(ExportPlugin.getDialogSettings(SECTION_NAME));
        setDefaultPageImageDescriptor(
                MindMapUI.getImages().getWizBan("export_wiz.png")); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.fenbevo.ui.internal.exports.msoffice.IExportAvailabilityChecker#checkAvailability
     * ()
     */
    public boolean checkAvailability() {
        return PPTExporter.isVersionAvailable(1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportWizard#addValidPages()
     */
    protected void addValidPages() {
        addPage(new VerifyWizardPage20121128(Messages.PPTExportJob_Name));
        // The check page shows getFormatName in its title and, on failure, in its message and
        // description.
        addPage(new CheckAvailabilityPage(getFormatName(), this));
        addPage(page = new PPTExportPage());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportWizard#getFormatName()
     */
    protected String getFormatName() {
        return ExportMessages.PPTWizard_FormatName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportWizard#createExporter()
     */
    protected IExporter createExporter() {
        IMindMap sourceMindMap = getSourceMindMap();
        ITopic centralTopic = sourceMindMap.getCentralTopic();
        ISheet sheet = sourceMindMap.getSheet();
        PPTExporter exporter = new PPTExporter(sheet, centralTopic,
                getTargetPath(), 1);
        // The exporter gets the wizard's dialog settings before init runs.
        exporter.setDialogSettings(getDialogSettings());
        exporter.init();
        return exporter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.fenbevo.ui.wizards.DocumentExportWizard#isExtensionCompatible(java.lang
     * .String, java.lang.String)
     */
    protected boolean isExtensionCompatible(String fileName, String extension) {
        // Case is ignored but the whole extension must match, so .PPT passes while .pptx fails.
        return super.isExtensionCompatible(fileName, extension)
                && FILE_EXT.equalsIgnoreCase(extension);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.fenbevo.ui.wizards.DocumentExportWizard#handleExportException(java.
     * lang.Throwable)
     */
    protected void handleExportException(Throwable e) {
        super.handleExportException(e);
        page.setErrorMessage(e.getLocalizedMessage());
    }

}
