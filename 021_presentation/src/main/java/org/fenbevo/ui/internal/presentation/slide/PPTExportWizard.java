/*
 * Wizard that exports either the current presentation story or all stories of a workbook to a
 * PowerPoint file. The inner page shows two radio buttons and stores their choice in dialog
 * settings under KEY_ALL_STORIES. It also adds .ppt and .pptx filters to the file dialog and keeps
 * that dialog in the fileDialog field, so getExtension can read the chosen filter later.
 * createExporter reads the same setting, collects the stories and builds a PPTExporter with the
 * target path and format version. The page field is assigned in addValidPages and receives error
 * messages.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;
import net.fenbevo.verify.ui.VerifyWizardPage20141031;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.internal.aspose.AsposePlugin;
import org.fenbevo.ui.internal.aspose.exports.ExportMessages;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.wizards.AbstractExportPage;
import org.fenbevo.ui.wizards.DocumentExportWizard;
import org.fenbevo.ui.wizards.IExporter;

public class PPTExportWizard extends DocumentExportWizard {

    private static final String PAGE_NAME = "org.fenbevo.ui.story.export.pptExportPage"; //$NON-NLS-1$
    /**
     * Section of AsposePlugin's dialog settings that holds this wizard's values; both the page and
     * createExporter read the story-scope choice from it.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.story.export.ppt"; //$NON-NLS-1$
    /**
     * Export page with a content group for choosing the story scope, placed above the standard
     * file controls.
     */
    private class PPTExportPage extends AbstractExportPage {
       

        private Button allStoriesRadio;
        private Button currentStoryRadio;
       

        public PPTExportPage() {
            super(PAGE_NAME, ExportMessages.PPTPage_Title, null);
            setDescription(ExportMessages.PPTPage_Description);
        }

        @Override
        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.verticalSpacing = 20;
            composite.setLayout(layout);
            setControl(composite);

           // The content group is created before the file controls, so it appears above them in
           // the one-column grid.
           creatContentSection(composite);
           
            Control fileGroup = createFileControls(composite);
            fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                    false));

        }

       

        /**
         * Create two radio items to choose which stories to export.
         * 
         * @param parent
         */
        private void creatContentSection(Composite parent) {
            Group group = new Group(parent, SWT.NONE);
            group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            group.setLayout(new GridLayout(1, false));
            group.setText(MindMapMessages.MultipageSetupDialog_Content);

            currentStoryRadio = new Button(group, SWT.RADIO);
            currentStoryRadio
                    .setText(PresentationMessages.PptExportPage_currentStoryRadio_text);
            currentStoryRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                    false, false));
            // hookWidget routes selection events of both radios to handleWidgetEvent, which saves
            // the choice.
            hookWidget(currentStoryRadio, SWT.Selection);
            
            allStoriesRadio = new Button(group, SWT.RADIO);
            allStoriesRadio
                    .setText(PresentationMessages.PptExportPage_allStoriesRadio_text);
            allStoriesRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                    false, false));
            hookWidget(allStoriesRadio, SWT.Selection);
           

            // Sets the radios from the stored value after both buttons exist. JFace dialog
            // settings read a missing key as false, so the current-story radio is selected the
            // first time.
            updateContentSelection();
        }

        /**
         * Each name and extension is inserted at index 0, so the later insert ends up first: names
         * become [PPT, PPT2007, ...] and extensions become ["*.ppt", "*.pptx", ...]. The two lists
         * stay in matching order, and filter index 0 means .ppt.
         */
        protected void setDialogFilters(FileDialog dialog,
                List<String> filterNames, List<String> filterExtensions) {
            filterNames.add(0, ExportMessages.PPT2007Page_FilterName);
            filterNames.add(0, ExportMessages.PPTPage_FilterName);
            filterExtensions.add(0, "*" + PPTX_EXT); //$NON-NLS-1$
            filterExtensions.add(0, "*" + PPT_EXT); //$NON-NLS-1$
            // The dialog is kept so getExtension can later read which filter the user chose.
            fileDialog = dialog;
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

        @Override
        protected void handleWidgetEvent(Event event) {
            // Either radio stores true only when the all-stories radio caused the event. The value
            // is saved before the superclass handles the event, so later steps see the new choice.
            if (event.widget == currentStoryRadio
                    || event.widget == allStoriesRadio
                    ) {
                getDialogSettings().put(KEY_ALL_STORIES,
                        event.widget == allStoriesRadio);
            }
            super.handleWidgetEvent(event);
        }

        /**
         * Exactly one radio ends up selected, matching the stored boolean.
         */
        private void updateContentSelection() {
            boolean allStories = getDialogSettings().getBoolean(KEY_ALL_STORIES);
            allStoriesRadio.setSelection(allStories);
            currentStoryRadio.setSelection(!allStories);
        }
    }

    /**
     * Stored value is true when every story of the workbook is exported and false for the single
     * story named by storyId.
     */
    private static final String KEY_ALL_STORIES = "allTasksRadio"; //$NON-NLS-1$
    private static final String PPT_EXT = ".ppt"; //$NON-NLS-1$
    private static final String PPTX_EXT = ".pptx"; //$NON-NLS-1$
    
    /**
     * Remains null until setDialogFilters runs. getExtension then falls back to the 97–2003
     * format.
     */
    private FileDialog fileDialog;
    private PPTExportPage page;
    private IWorkbook workbook;
    /**
     * Id of the story exported when the current-story radio is chosen.
     */
    private String storyId;

   

    public PPTExportWizard(IWorkbook workbook, String storyId) {
        super();
        this.workbook = workbook;
        this.storyId = storyId;
        setWindowTitle(ExportMessages.PPTWizard_WindowTitle);
        setDialogSettings(AsposePlugin.getDialogSettings(SECTION_NAME));
        setDefaultPageImageDescriptor(MindMapUI.getImages().getWizBan(
                "export_wiz.png")); //$NON-NLS-1$
    }

    @Override
    protected IExporter createExporter() {
        // Runs when the export starts and reads the radio choice saved by the page.
        boolean allStories = getDialogSettings().getBoolean(
                KEY_ALL_STORIES);

        List<PresentationStory> stories = new ArrayList<PresentationStory>();

        if (allStories) {
            stories.addAll(PresentationStoryManager.instance
                    .getStories(workbook));
        } else {
            // The result of getStory is added even if it is null. PPTExporter.init skips null
            // stories.
            stories.add(PresentationStoryManager.instance.getStory(workbook,
                    storyId));
        }
        // getExtension may append "x" to the target path, so it must run before getTargetPath is
        // read on the next line.
        int version = getExtension();
        PPTExporter pptExporter = new PPTExporter(stories, getTargetPath(),
                version, getShell().getDisplay());
        pptExporter.setDialogSettings(getDialogSettings());
        // init queues all slide parts before canStart is asked whether there is anything to write.
        pptExporter.init();

        if (!pptExporter.canStart()) {
            // The error message is posted through asyncExec on the display thread. The exporter is
            // still returned afterwards.
            getShell().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    page.setErrorMessage(PresentationMessages.PptExportWizard_noSlideErrorTip_text);   
                }
            });
        }

        return pptExporter;
    }

    @Override
    protected void addValidPages() {
        addPage(new VerifyWizardPage20141031("StoryExportToPPT", ExportMessages.PPTExportJob_Name)); //$NON-NLS-1$
        // The page field is assigned here, and createExporter and handleExportException later set
        // error messages on it.
        addPage(page = new PPTExportPage());
    }

    @Override
    protected String getFormatName() {
        // The format name follows the filter chosen in the file dialog: PPT_2007 for the .pptx
        // filter, the older format otherwise.
        if (getExtension() == PPTExporter.PPT_2007) {
            return ExportMessages.PPT2007Wizard_FormatName;
        }
        return ExportMessages.PPTWizard_FormatName;
    }

    /**
     * A path is accepted only when the superclass accepts it and the extension is .ppt or .pptx,
     * ignoring case.
     */
    protected boolean isExtensionCompatible(String path, String extension) {
        if (super.isExtensionCompatible(path, extension)) {
            if (PPT_EXT.equalsIgnoreCase(extension)
                    || PPTX_EXT.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    protected void handleExportException(Throwable e) {
        super.handleExportException(e);
        // After the superclass handling, the exception's localized message is also shown on the
        // export page.
        page.setErrorMessage(e.getLocalizedMessage());
    }

    /**
     * Maps the chosen filter to a version code. The .pptx filter gives PPT_2007; no dialog, no
     * selection (negative index) or any other filter gives PPT_97_2003.
     */
    private int getExtension() {
        if (fileDialog == null) {
            return PPTExporter.PPT_97_2003;
        }
        int filterIndex = fileDialog.getFilterIndex();
        if (filterIndex < 0) {
            return PPTExporter.PPT_97_2003;
        }

        String filterExtension = fileDialog.getFilterExtensions()[filterIndex];
        if (filterExtension.equals("*" + PPTX_EXT)) { //$NON-NLS-1$
            String target = getTargetPath();
            // A target such as "deck.ppt" becomes "deck.pptx". A path that already contains
            // ".pptx" anywhere is left unchanged.
            if (!target.contains(PPTX_EXT))
                setTargetPath(target + "x"); //$NON-NLS-1$
            return PPTExporter.PPT_2007;
        }
        return PPTExporter.PPT_97_2003;
    }

    @Override
    protected String getSuggestedFileName() {
        // The suggested name ends in .ppt, matching filter index 0. Picking the .pptx filter then
        // turns it into .pptx through getExtension.
        return super.getSuggestedFileName() + PPT_EXT;
    }

    @Override
    protected void doExport(IProgressMonitor monitor, Display display,
            Shell parentShell) throws InvocationTargetException,
            InterruptedException {
        // The usage event is tracked before the superclass runs the export, so it is recorded even
        // if the export fails.
        VerifyUI20141031.getUsageDataCollector().trackEvent("ExportStory","ExportStoryToPPT"); //$NON-NLS-1$ //$NON-NLS-2$
        super.doExport(monitor, display, parentShell);
    }
}
