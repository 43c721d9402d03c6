/*
 * Lets the user pick a resource bundle (.xrb) or marker package (.xmp), checks the path, extracts
 * it to a temporary directory through FenbeVoResourceImpExpUtils, and lists what it contains in a
 * confirm viewer. For a bundle that content is themes, templates, clip-art images and marker
 * groups; for a package it is marker groups only. Typing in the path field and the Browse button
 * both go through one shared listener into handleWidgetEvent, which updates sourcePath and then
 * calls updateStatus. updateStatus sets page completeness and messages, then runs the extraction
 * and chooses between the viewer page and the file-error page. The last extraction's status flags
 * and temporary directory are kept in fields and exposed through getters. createControl must have
 * run before any path change reaches updateStatus, because updateStatus uses the page book and
 * viewer that createControl builds.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.part.PageBook;
import org.fenbevo.core.Core;
import org.fenbevo.core.CoreException;
import org.fenbevo.core.internal.dom.MarkerResourceProvider;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryItem;
import org.fenbevo.core.io.DirectoryInputSource;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.internal.ClonedTemplate;
import org.fenbevo.ui.mindmap.ITemplate;

public class ResourceImportWizardSelectionPage extends WizardPage {
    /**
     * Identifier handed to WizardPage as this page's name.
     */
    private static final String PAGE_SELECTION_NAME = "org.fenbevo.ui.xmindresource.ResourceImportWizardSelectionPage"; //$NON-NLS-1$

    private Text fileInput;

    private Button fileBrowseButton;

    /**
     * Routes every hooked SWT event to handleWidgetEvent, so one method decides what each widget
     * event does.
     */
    private class WidgetListener implements Listener {

        public void handleEvent(Event event) {
            handleWidgetEvent(event);
        }

    }

    /**
     * True while text typed in the field is being copied into sourcePath, so setSourcePath does
     * not write that same text back into the field.
     */
    private boolean modifyingPathInput = false;

    /**
     * True while setSourcePath writes into the field; the Modify event this causes then skips
     * setSourcePath and does not loop back.
     */
    private boolean settingTargetPath = false;

    /**
     * Stays false until the first Modify event, so an empty field on a freshly opened page shows
     * no "file not exists" error.
     */
    private boolean pathModified = false;

    private Listener widgetListener;

    /**
     * Null until the user types or browses; it may name a file that does not exist.
     */
    private String sourcePath;

    private PageBook confirmPageBook;

    private Control fileErrorConfirmPage;

    private ResourceConfirmPageViewer confirmViewer;

    /**
     * Bit flags OR-ed from the extraction utility; 0 means the last extraction reported no
     * problem. It is reset before each load.
     */
    private int status = 0;

    /**
     * Absolute path of the temporary directory for the last loaded file; it is set even when
     * extraction failed.
     */
    private String unZipDir;

    public ResourceImportWizardSelectionPage() {
        super(PAGE_SELECTION_NAME,
                Messages.ResourceImportWizardSelectionPage_title, null);
        setDescription(Messages.ResourceImportWizardSelectionPage_description);
        // The page stays incomplete until a readable .xrb or .xmp path is chosen.
        setPageComplete(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
     * .Composite)
     */
    public void createControl(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        top.setLayout(layout);
        setControl(top);

        //file input
        Control fileGroup = createFileControls(top);
        fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label label = new Label(top, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // Blank label that acts only as vertical spacing between the file row and the confirm
        // area.
        label.setText(" ");//$NON-NLS-1$ 

        fileInput.setFocus();

        // Builds confirmPageBook and confirmViewer, which updateStatus needs on the first later
        // edit.
        createConfirm(top);
    }

    protected Control createFileControls(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        top.setLayout(layout);

        Label inputLabel = new Label(top, SWT.WRAP);
        inputLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
                false));
        inputLabel
                .setText(Messages.ResourceImportWizardSelectionPage_FromFile_text);

        fileInput = new Text(top, SWT.BORDER | SWT.SINGLE);
        // The initial path is written before any listener is hooked, so it does not trigger
        // updateStatus before the confirm viewer exists.
        if (getSourcePath() != null) {
            fileInput.setText(getSourcePath());
        }
        fileInput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        hookWidget(fileInput, SWT.Modify);
        hookWidget(fileInput, SWT.FocusIn);

        fileBrowseButton = new Button(top, SWT.PUSH);
        fileBrowseButton
                .setText(Messages.ResourceImportWizardSelectionPage_Browse_text);
        // The button is at least 93 pixels wide: a natural width of 70 gives 93, a natural width
        // of 120 stays 120.
        int widthHint = fileBrowseButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        GridData data = new GridData(GridData.END, GridData.CENTER, false, false);
        data.widthHint = Math.max(93, widthHint);
        fileBrowseButton.setLayoutData(data);
        hookWidget(fileBrowseButton, SWT.Selection);

        return top;
    }

    /**
     * Creates the shared listener once, on first use; every later hook reuses the same instance.
     */
    protected void hookWidget(Widget widget, int eventType) {
        if (widgetListener == null)
            widgetListener = new WidgetListener();
        widget.addListener(eventType, widgetListener);
    }

    protected void handleWidgetEvent(Event event) {
        if (event.widget == fileInput) {
            if (event.type == SWT.Modify) {
                pathModified = true;
                // A Modify caused by setSourcePath itself is skipped here, because sourcePath
                // already holds that value.
                if (!settingTargetPath) {
                    modifyingPathInput = true;
                    setSourcePath(fileInput.getText());
                    modifyingPathInput = false;
                }
                // Runs for typed and programmatic changes alike, so every change is checked again
                // and the archive may be extracted again.
                updateStatus();
            } else if (event.type == SWT.FocusIn) {
                // Selecting the whole path on focus lets new typing replace it.
                fileInput.setSelection(new Point(0, fileInput.getText()
                        .length()));
            }
        } else if (event.widget == fileBrowseButton) {
            // When a file is chosen, setSourcePath writes it into the field, and the Modify event
            // that follows runs updateStatus.
            openFileDialog();
            fileInput.setFocus();
        }
    }

    @Override
    public void dispose() {
        // Only widget references and flags are cleared; sourcePath, status and unZipDir keep the
        // last values for callers.
        super.dispose();
        fileInput = null;
        fileBrowseButton = null;
        modifyingPathInput = false;
        settingTargetPath = false;
        pathModified = false;
    }

    private void openFileDialog() {
        FileDialog dialog = createFileDialog();
        String path = dialog.open();
        // Null means the dialog was cancelled, so the current path stays as it is.
        if (path != null) {
            setSourcePath(path);
        }
    }

    //create file dialog
    private FileDialog createFileDialog() {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        fileDialog.setText(Messages.ResourceImportWizardSelectionPage_FileDialog_text);

        //the positions of the selected extensions and names arrays match each other.
        String resourceExt = "*.xrb"; //$NON-NLS-1$
        String packageExt = "*.xmp"; //$NON-NLS-1$
        // A semicolon joins the two patterns into one filter entry that matches both kinds of
        // file.
        String allSupportedExt = String.format("%s;%s", resourceExt, //$NON-NLS-1$
                packageExt);

        // The three patterns are appended in the same order as the three names added below, after
        // any existing filters.
        List<String> list = new ArrayList<String>(Arrays.asList(fileDialog
                .getFilterExtensions()));
        list.add(allSupportedExt);
        list.add(resourceExt);
        list.add(packageExt);
        fileDialog.setFilterExtensions(list.toArray(new String[list.size()]));

        list = new ArrayList<String>(Arrays.asList(fileDialog.getFilterNames()));
        // Builds a label such as "Name (*.xrb, *.xmp)" from the localized name and the two
        // patterns.
        list.add(NLS.bind(
                "{0} ({1}, {2})", new String[] { //$NON-NLS-1$
                Messages.ResourceImportWizardSelectionPage_Support_Files,
                        resourceExt, packageExt }));
        list.add(NLS.bind(
                "{0} ({1})", Messages.ResourceImportExportWizardPage_FilterName, //$NON-NLS-1$
                resourceExt));
        list.add(NLS.bind(
                "{0} ({1})", //$NON-NLS-1$
                Messages.ResourceImportWizardSelectionPage_Marker_Package,
                packageExt));
        fileDialog.setFilterNames(list.toArray(new String[list.size()]));

        // Opens the dialog in the current file's folder with that file's name already filled in.
        if (getSourcePath() != null) {
            File file = new File(getSourcePath());
            fileDialog.setFilterPath(file.getParent());
            fileDialog.setFileName(file.getName());
        }
        return fileDialog;
    }

    private void updateStatus() {
        // Completeness, warning and error are set first; the extraction below can still set the
        // page back to incomplete.
        setPageComplete(isPageCompletable());
        String warning = generateWarningMessage();
        if (warning != null)
            setMessage(warning, IMessageProvider.WARNING);
        else
            setMessage(null);
        setErrorMessage(generateErrorMessage());

        // sourcePath is non-null here, because isPageCompletable succeeds only after hasSourcePath
        // has passed.
        if (isPageCompletable()) {
            List<Object> elementsToConfirm;
            // Any path that is not .xrb must be .xmp at this point, so it is loaded as a marker
            // package.
            if (sourcePath.endsWith(".xrb")) {//$NON-NLS-1$
                elementsToConfirm = getElementsToConfirmFromSourcePath(getSourcePath());
            } else {
                elementsToConfirm = getMarkersToConfirmFromSourcePath(getSourcePath());
            }
            if (!elementsToConfirm.isEmpty()) {
                confirmViewer.setNeedConfirmSelection(elementsToConfirm);
                confirmPageBook.showPage(confirmViewer.getControl());
            } else {
                // A readable archive that yields nothing to confirm shows the file-error label and
                // leaves nothing to import.
                confirmPageBook.showPage(fileErrorConfirmPage);
                setPageComplete(false);
            }
        } else {
            // Only the viewer's content is cleared; the page book keeps showing whichever page it
            // showed before.
            confirmViewer.setNeedConfirmSelection(Collections.EMPTY_LIST);
        }

    }

    /**
     * Returns null, so updateStatus always clears the warning message.
     */
    private String generateWarningMessage() {
        return null;
    }

    private String generateErrorMessage() {
        // Once the field has been edited, a null, empty, missing or unreadable path gives this
        // error; a readable file with the wrong extension gives none and just leaves the page
        // incomplete.
        if (pathModified) {
            if (!hasSourcePath())
                return Messages.ResourceImportWizardSelectionPage_FileNoteExists_message;
        }
        return null;
    }

    /**
     * Extensions are compared case-sensitively: a readable "plan.xrb" passes, "plan.XRB" does not.
     */
    private boolean isPageCompletable() {
        if (hasSourcePath()
                && (sourcePath.endsWith(".xrb") || sourcePath.endsWith(".xmp")))//$NON-NLS-1$  //$NON-NLS-2$
            return true;
        return false;
    }

    private void setSourcePath(String path) {
        this.sourcePath = path;
        // When the call came from the field itself, the text is not written back; when the field
        // is disabled, only the stored path changes.
        if (!modifyingPathInput) {
            settingTargetPath = true;
            if (fileInput.isEnabled()) {
                fileInput.setText(path);
            }
            settingTargetPath = false;
        }
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Returns true only for a non-empty path that names an existing, readable file or directory.
     */
    public boolean hasSourcePath() {
        if (this.sourcePath == null || "".equals(sourcePath))//$NON-NLS-1$
            return false;
        if (!new File(sourcePath).exists() || !new File(sourcePath).canRead())
            return false;
        return true;
    }

    /**
     * Builds a white panel holding a PageBook with two pages, the file-error label and the confirm
     * viewer; the viewer page is shown first.
     */
    private void createConfirm(Composite parent) {

        Composite contentPanel = new Composite(parent, SWT.NONE);

        contentPanel.setBackground(parent.getDisplay().getSystemColor(
                SWT.COLOR_WHITE));

        GridLayout gd = new GridLayout(1, false);
        gd.marginWidth = 0;
        gd.marginHeight = 0;
        contentPanel.setLayout(gd);
        contentPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        confirmPageBook = new PageBook(contentPanel, SWT.None);
        confirmPageBook.setBackground(contentPanel.getBackground());
        confirmPageBook.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));

        //fileErrorConfirmPage
        fileErrorConfirmPage = createFileErrorConfirmPage(confirmPageBook);

        //viewer
        confirmViewer = new ResourceConfirmPageViewer(confirmPageBook,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                        | SWT.FULL_SELECTION);
        confirmViewer.initViewer();
        confirmViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        confirmPageBook.showPage(confirmViewer.getControl());
    }

    private Control createFileErrorConfirmPage(Composite parent) {
        Label description = new Label(confirmPageBook, SWT.BORDER | SWT.WRAP);

        description.setBackground(parent.getBackground());
        description
                .setText(Messages.ResourceImportWizardSelectionPage_FileError_description);
        return description;
    }

    /**
     * Bit flags from the last extraction; 0 when it reported no problem.
     */
    public int getStatus() {
        return status;
    }

    public String getUnZipDir() {
        return unZipDir;
    }

    /**
     * Extracts the bundle, then collects theme styles, templates, clip-art images and marker
     * groups, in that order. Each part is optional. A load failure is printed and that part is
     * skipped, so the other parts are still listed.
     */
    private List<Object> getElementsToConfirmFromSourcePath(String sourcePath) {
        status = 0;
        // Clearing status first means each call reports only this extraction's flags.
        status = status
                | FenbeVoResourceImpExpUtils
                        .createTempDiretoryHasUnZipResource(sourcePath);
        // The temporary directory is worked out from the source path, and it is recorded before
        // the status check so callers can find it after a failure too.
        File root = FenbeVoResourceImpExpUtils.getSpecialDir(sourcePath);
        String temDirPath = root.getAbsolutePath();
        this.unZipDir = temDirPath;
        List<Object> elementsToConfirm = new LinkedList<Object>();
        // A non-zero status returns an empty list, which makes updateStatus show the file-error
        // page.
        if (status != 0) {
            return elementsToConfirm;
        }

        //theme
        File f = new File(temDirPath + File.separator + "themes" + File.separator + "styles.xml"); //$NON-NLS-1$//$NON-NLS-2$
        IStyleSheet sourceStyleSheet;
        if (f.exists()) {
            try {
                sourceStyleSheet = Core.getStyleSheetBuilder().loadFromFile(f);
                // Only the styles in the "master-styles" group are offered as themes.
                Set<IStyle> s = sourceStyleSheet.getStyles("master-styles"); //$NON-NLS-1$
                elementsToConfirm.addAll(s);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        //template
        File templatesDir = new File(temDirPath + File.separator + "templates");//$NON-NLS-1$
        if (templatesDir.isDirectory()) {
            List<ITemplate> templates = new ArrayList<ITemplate>();
            loadTemplatesFromDir(templates, templatesDir);
            elementsToConfirm.addAll(templates);
        }

        //cliparts
        File clipartDir = new File(temDirPath + File.separator + "cliparts"); //$NON-NLS-1$
        if (clipartDir.isDirectory()) {
            IGalleryGroup clipartGroup = new LocalGalleryGroup(clipartDir,
                    "Temp Clip Art");//$NON-NLS-1$
            // Only files directly inside the cliparts folder are checked; subfolders are not
            // searched.
            File[] cliparts = clipartDir.listFiles();
            for (File clipart : cliparts) {
                if (isImageFile(clipart.getAbsolutePath())) {
                    elementsToConfirm.add(new LocalGalleryItem(clipartGroup,
                            clipart));
                }
            }
        }

        //marker: here the source markerSet
        File markerXML = new File(temDirPath + File.separator + "markers" + File.separator + "markerSheet.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        IMarkerSheet sourceMarkerSheet;
        if (markerXML.exists()) {
            // Marker resources are looked up relative to the markers folder that holds
            // markerSheet.xml.
            DirectoryInputSource inputSource = new DirectoryInputSource(new File(
                    temDirPath + File.separator + "markers")); //$NON-NLS-1$
            try {
                sourceMarkerSheet = Core.getMarkerSheetBuilder()
                        .loadFromFile(markerXML,
                                new MarkerResourceProvider(inputSource, null));
                elementsToConfirm.addAll(sourceMarkerSheet.getMarkerGroups());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        return elementsToConfirm;
    }

    /**
     * Extracts a marker package, whose markerSheet.xml sits at the root of the temporary
     * directory, and returns its marker groups. A missing sheet or a load failure gives an empty
     * list.
     */
    private List<Object> getMarkersToConfirmFromSourcePath(String sourcePath) {
        status = 0;
        status = status
                | FenbeVoResourceImpExpUtils
                        .createTempDiretoryHasUnZipMarkerPackage(sourcePath);
        File root = FenbeVoResourceImpExpUtils.getSpecialDir(sourcePath);
        String tempPath = root.getAbsolutePath();
        this.unZipDir = tempPath;
        List<Object> elements = new LinkedList<Object>();
        if (status != 0) {
            return elements;
        }

        //marker
        File markerXmlFile = new File(tempPath + File.separator
                + "markerSheet.xml"); //$NON-NLS-1$
        IMarkerSheet sourceMarkerSheet;
        if (markerXmlFile.exists()) {
            DirectoryInputSource inputSource = new DirectoryInputSource(new File(tempPath));
            try {
                sourceMarkerSheet = Core.getMarkerSheetBuilder()
                        .loadFromFile(markerXmlFile,
                                new MarkerResourceProvider(inputSource, null));
                elements.addAll(sourceMarkerSheet.getMarkerGroups());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        return elements;
    }

    /**
     * Case-sensitive suffix check: "a.png" passes, "a.PNG" does not.
     */
    private boolean isImageFile(String path) {
        if (path.endsWith(".png") || path.endsWith(".bmp") //$NON-NLS-1$  //$NON-NLS-2$  
                || path.endsWith(".jpg") || path.endsWith(".jpeg") //$NON-NLS-1$  //$NON-NLS-2$
                || path.endsWith(".gif")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Adds the .xmt and .fenbevo files in the directory as templates, sorted by file URI. Templates
     * with equal URIs collapse into one. The display name drops the last extension, so "plan.xmt"
     * becomes "plan".
     */
    private void loadTemplatesFromDir(List<ITemplate> templates,
            File templatesDir) {
        SortedSet<ITemplate> dirtemplates = new TreeSet<ITemplate>(
                new Comparator<ITemplate>() {
                    public int compare(ITemplate t1, ITemplate t2) {
                        URI u1 = t1.getSourceWorkbookURI();
                        URI u2 = t2.getSourceWorkbookURI();
                        return u1.compareTo(u2);
                    }
                });
        if (templatesDir != null && templatesDir.isDirectory()) {
            // Folders and unreadable files that match the suffixes are skipped.
            for (String name : templatesDir.list()) {
                if (name.endsWith(".xmt") || name.endsWith(".fenbevo")) { //$NON-NLS-1$ //$NON-NLS-2$
                    File file = new File(templatesDir, name);
                    if (file.isFile() && file.canRead()) {
                        URI uri = file.toURI();
                        ITemplate clone = new ClonedTemplate(uri, name
                                .substring(0, name.lastIndexOf('.')));
                        dirtemplates.add(clone);
                    }
                }
            }
        }
        // The sorted templates are appended after anything already in the caller's list.
        templates.addAll(dirtemplates);
    }
}
