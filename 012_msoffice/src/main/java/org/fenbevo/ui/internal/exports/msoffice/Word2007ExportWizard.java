/*
 * Export wizard for .docx files that also supplies the availability check for its
 * CheckAvailabilityPage. Pages are added as VerifyWizardPage20121128, the check page, then a file
 * page built on MSExportWizardPage. As a result, the save-script controls appear when the property
 * named by PROP_DEBUGGING is set, and the file page is reached only after the check passes.
 * createExporter gives WordExporter the same number 2 that checkAvailability passes to
 * WordExporter.isVersionAvailable, and hands it the wizard's dialog settings before init.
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

public class Word2007ExportWizard extends DocumentExportWizard implements
        IExportAvailabilityChecker {

    private class Word2007ExportPage extends MSExportWizardPage {

        public Word2007ExportPage() {
            super(PAGE_NAME, ExportMessages.Word2007Page_title);
            setDescription(ExportMessages.Word2007Page_description);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.fenbevo.ui.internal.exports.msoffice.MSExportWizardPage#getSuggestedFileName
         * ()
         */
        protected String getSuggestedFileName() {
            // The base name gains .docx, so Map becomes Map.docx.
            return super.getSuggestedFileName() + FILE_EXT;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.fenbevo.ui.internal.exports.msoffice.MSExportWizardPage#setDialogFilters
         * (org.eclipse.swt.widgets.FileDialog , java.util.List, java.util.List)
         */
        protected void setDialogFilters(FileDialog dialog,
                List<String> filterNames, List<String> filterExtensions) {
            // Index 0 in both lists keeps the name beside its pattern and puts it before entries
            // already there.
            filterNames.add(0, ExportMessages.Word2007Page_FilterName);
            filterExtensions.add(0, "*" + FILE_EXT); //$NON-NLS-1$
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

    }

    private static final String PAGE_NAME = "org.fenbevo.ui.export.word2007ExportPage"; //$NON-NLS-1$

    /**
     * Section kept apart from the PowerPoint wizards, so their saved options do not mix.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.export.word2007"; //$NON-NLS-1$

    private static final String FILE_EXT = ".docx"; //$NON-NLS-1$

    /**
     * Needed by handleExportException, and assigned only when addValidPages runs.
     */
    private Word2007ExportPage page;

    public Word2007ExportWizard() {
        setWindowTitle(ExportMessages.Word2007Wizard_windowTitle);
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
        return WordExporter.isVersionAvailable(2);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportWizard#addValidPages()
     */
    protected void addValidPages() {
        addPage(new VerifyWizardPage20121128(
                Messages.Word2007ExportJob_Name));
        // Passing this makes the check page call checkAvailability above.
        addPage(new CheckAvailabilityPage(getFormatName(), this));
        addPage(page = new Word2007ExportPage());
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
        WordExporter exporter = new WordExporter(sheet, centralTopic,
                getTargetPath(), 2);
        // The exporter receives this format's dialog settings section before init runs.
        exporter.setDialogSettings(getDialogSettings());
        exporter.init();
        return exporter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.wizards.DocumentExportWizard#getFormatName()
     */
    protected String getFormatName() {
        return ExportMessages.Word2007Wizard_FormatName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.fenbevo.ui.wizards.DocumentExportWizard#isExtensionCompatible(java.lang
     * .String, java.lang.String)
     */
    protected boolean isExtensionCompatible(String fileName, String extension) {
        // Both the base test and a case-insensitive match are required: .DOCX passes, .doc fails.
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
        // Shows the exception's localized message on the file page after the base handling.
        page.setErrorMessage(e.getLocalizedMessage());
    }

}
