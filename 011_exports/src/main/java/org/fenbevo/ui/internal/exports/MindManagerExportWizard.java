/*
 * Exports the source mind map's sheet and central topic to a .mmap file through a wizard with two
 * pages: a verification page, then a file-selection page. doExport hands most of the progress
 * budget to MindManagerExporter and opens the written file once the build returns. The page field
 * is set when the pages are added and is reused to show export errors. FILE_EXT drives both the
 * extension check and the suggested file name.
 */
package org.fenbevo.ui.internal.exports;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.fenbevo.verify.ui.VerifyWizardPage20141031;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.wizards.AbstractMindMapExportPage;
import org.fenbevo.ui.wizards.AbstractMindMapExportWizard;

public class MindManagerExportWizard extends AbstractMindMapExportWizard {

    private static final String PAGE_NAME = "org.fenbevo.ui.export.mindmanagerExportPage"; //$NON-NLS-1$

    /**
     * Dialog settings section, created on first use by ExportPlugin.getDialogSettings. It keeps
     * this wizard's remembered values apart from those of other sections.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.export.mindmanager"; //$NON-NLS-1$

    /**
     * Compared ignoring case in isExtensionCompatible and appended as-is in getSuggestedFileName.
     */
    private static final String FILE_EXT = ".mmap"; //$NON-NLS-1$

    /**
     * Assigned in addValidPages. handleExportException dereferences it, so the pages must have
     * been added before an export error is handled.
     */
    private MindManagerExportPage page;

    public MindManagerExportWizard() {
        setWindowTitle(ExportMessages.MindManagerWizard_windowTitle);
        setDialogSettings(ExportPlugin.getDialogSettings(SECTION_NAME));
        setDefaultPageImageDescriptor(MindMapUI.getImages().getWizBan(
                "export_wiz.png")); //$NON-NLS-1$
    }

    protected void addValidPages() {
        // The verification page is added first, so the file page comes after it in the wizard.
        addPage(new VerifyWizardPage20141031(
                ExportMessages.MindManagerExportJob_Name));
        addPage(page = new MindManagerExportPage());
    }

    protected void doExport(IProgressMonitor monitor, Display display,
            Shell shell) throws InvocationTargetException,
                    InterruptedException {
        IMindMap mindMap = getSourceMindMap();
        MindManagerExporter exporter = new MindManagerExporter(
                mindMap.getSheet(), mindMap.getCentralTopic(), getTargetPath());
        // The task has 100 units and the exporter reports into 99 of them through the sub-monitor.
        // The remaining unit is not consumed in this method.
        monitor.beginTask(null, 100);
        exporter.setMonitor(new SubProgressMonitor(monitor, 99));
        exporter.build();
        // Runs only after build returns, so the target file is fully written before it is
        // launched.
        launchTargetFile(true, monitor, display, shell);
    }

    protected String getFormatName() {
        return ExportMessages.MindManagerWizard_FormatName;
    }

    /**
     * Both checks must pass: the base check and a case-insensitive match with ".mmap". For
     * example, ".MMAP" is accepted, while ".xmmap" is rejected.
     */
    protected boolean isExtensionCompatible(String fileName, String ext) {
        if (!super.isExtensionCompatible(fileName, ext)) {
            return false;
        }
        if (FILE_EXT.equalsIgnoreCase(ext))
            return true;
        return false;
    }

    protected void handleExportException(Throwable e) {
        // The base handling runs first, then the exception's localized message is shown on the
        // file page.
        super.handleExportException(e);
        page.setErrorMessage(e.getLocalizedMessage());
    }

    protected String getSuggestedFileName() {
        // For example, a base name of "Map 1" becomes "Map 1.mmap".
        return super.getSuggestedFileName() + FILE_EXT;
    }

    private class MindManagerExportPage extends AbstractMindMapExportPage {

        public MindManagerExportPage() {
            super(PAGE_NAME, ExportMessages.MindManagerPage_title);
            setDescription(ExportMessages.MindManagerPage_description);
        }

        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);

            GridLayout layout = new GridLayout();
            // Adds 15 pixels between rows of the file controls.
            layout.verticalSpacing = 15;
            composite.setLayout(layout);
            setControl(composite);

            Composite control = createFileControls(composite);
            // Fills the available width and height without taking extra vertical space.
            control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                    false));
        }

        protected void setDialogFilters(FileDialog dlg, List<String> filterNames,
                List<String> filterExtensions) {
            // The name and the pattern are both inserted at index 0, so the two lists stay aligned
            // and the MindManager filter comes before any existing entries when passed to the base
            // implementation.
            filterNames.add(0, ExportMessages.MindManagerPage_FilterName);
            filterExtensions.add(0, "*.mmap"); //$NON-NLS-1$
            super.setDialogFilters(dlg, filterNames, filterExtensions);
        }

    }

}
