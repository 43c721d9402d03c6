/*
 * Drives the Word export wizard: it offers its pages, checks whether Word export can run, builds a
 * WordExporter for the current mind map's central topic and sheet, and accepts only ".doc"
 * targets. The page field is set in addValidPages and later used to show export errors, so pages
 * must be added before an export can fail.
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

public class WordExportWizard extends DocumentExportWizard implements
        IExportAvailabilityChecker {

    private static final String PAGE_NAME = "org.fenbevo.ui.export.wordExportPage"; //$NON-NLS-1$
    private static final String SECTION_NAME = "org.fenbevo.ui.export.word"; //$NON-NLS-1$

    private static final String FILE_EXT = ".doc"; //$NON-NLS-1$

    private WordExportPage page;

    public WordExportWizard() {
        setWindowTitle(ExportMessages.WordWizard_windowTitle);
        setDialogSettings(ExportPlugin.getDialogSettings(SECTION_NAME));
        setDefaultPageImageDescriptor(MindMapUI.getImages().getWizBan(
                "export_wiz.png")); //$NON-NLS-1$
    }

    /**
     * Both this check and createExporter pass the value 1 to WordExporter, so keep the two in
     * step.
     */
    public boolean checkAvailability() {
        return WordExporter.isVersionAvailable(1);
    }

    @Override
    protected void addValidPages() {
        // Pages show in the order added, and the Word options page comes last.
        addPage(new VerifyWizardPage20121128(Messages.WordExportJob_Name));
        addPage(new CheckAvailabilityPage(getFormatName(), this));
        // Keeps a reference so handleExportException can put the error on this page.
        addPage(page = new WordExportPage());
    }

    @Override
    protected IExporter createExporter() {
        IMindMap mindmap = getSourceMindMap();
        ITopic topic = mindmap.getCentralTopic();
        ISheet sheet = mindmap.getSheet();
        WordExporter exporter = new WordExporter(sheet, topic, getTargetPath(),
                1);
        // Dialog settings are attached before init() runs, so they are already in place during
        // init.
        exporter.setDialogSettings(getDialogSettings());
        exporter.init();
        return exporter;
    }

    @Override
    protected String getFormatName() {
        return ExportMessages.WordWizard_FormatName;
    }

    @Override
    protected boolean isExtensionCompatible(String file, String ext) {
        // Both tests must pass: ".DOC" is accepted because case is ignored, while ".docx" is
        // rejected even if the superclass allows it.
        if (super.isExtensionCompatible(file, ext)) {
            if (FILE_EXT.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleExportException(Throwable t) {
        super.handleExportException(t);
        // The message lands on the options page, which stays null until addValidPages has run.
        page.setErrorMessage(t.getLocalizedMessage());
    }

    private class WordExportPage extends MSExportWizardPage {

        public WordExportPage() {
            super(PAGE_NAME, ExportMessages.WordPage_title);
            setDescription(ExportMessages.WordPage_description);
        }

        @Override
        protected String getSuggestedFileName() {
            // A base name "Map" becomes "Map.doc".
            return super.getSuggestedFileName() + FILE_EXT;
        }

        @Override
        protected void setDialogFilters(FileDialog dialog,
                List<String> filterNames, List<String> filterExtensions) {
            // Inserting at index 0 puts the Word filter ahead of anything already in the lists
            // before the superclass gets them.
            filterNames.add(0, ExportMessages.WordPage_FilterName);
            filterExtensions.add(0, "*" + FILE_EXT); //$NON-NLS-1$
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

    }

}
