/*
 * Finishes the import wizard by reading the folder that the selection page unpacked and merging
 * its contents into the user's resources. The source file name decides the layout. A name ending
 * in .xmp is read as a marker package, with markerSheet.xml at the root; any other name is read as
 * a resource bundle, with themes, templates, clip art and markers in their own subfolders. Each
 * import step returns quietly when its file or folder is absent, so a bundle may carry any subset.
 * Once the import has been attempted, the unpacked folder is deleted whether it succeeded or not.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.fenbevo.core.Core;
import org.fenbevo.core.CoreException;
import org.fenbevo.core.internal.dom.MarkerResourceProvider;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.io.DirectoryInputSource;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.internal.ClonedTemplate;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

/**
 * Imports what the selection page unpacked: the themes, templates and markers join the user's
 * own, and the clip art images become a new clip art group named after the file.
 */
public class ResourceImportWizard extends Wizard implements IImportWizard {

    /**
     * Set in addPages; performFinish reads its status, its unpack folder and its source path.
     */
    private ResourceImportWizardSelectionPage selectionPage;

    public ResourceImportWizard() {
        setWindowTitle(Messages.ResourceImportWizard_windowTitle);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    @Override
    public void addPages() {
        addPage(selectionPage = new ResourceImportWizardSelectionPage());
    }

    @Override
    public boolean performFinish() {
        // A non-zero status (IStatus.OK is 0) or no unpack folder means nothing usable was
        // unpacked, so finishing is refused and the wizard stays open.
        if (selectionPage.getStatus() != 0 || selectionPage.getUnZipDir() == null)
            return false;
        File root = new File(selectionPage.getUnZipDir());
        String sourceName = new File(selectionPage.getSourcePath()).getName();
        try {
            // The test is on the file name only and is case-sensitive: "pack.XMP" would be read as
            // a bundle.
            if (sourceName.endsWith(".xmp")) { //$NON-NLS-1$
                importMarkers(root, new File(root, "markerSheet.xml")); //$NON-NLS-1$
            } else {
                importThemes(new File(root, "themes/styles.xml")); //$NON-NLS-1$
                importTemplates(new File(root, "templates")); //$NON-NLS-1$
                importClipArts(new File(root, "cliparts"), //$NON-NLS-1$
                        sourceName.substring(0, sourceName.lastIndexOf('.')));
                File markersDir = new File(root, "markers"); //$NON-NLS-1$
                // In a bundle the marker images sit beside the sheet in markers/, so that folder
                // is the resource root.
                importMarkers(markersDir, new File(markersDir, "markerSheet.xml")); //$NON-NLS-1$
            }
        } catch (IOException | CoreException e) {
            FenbeVoResourcePlugin.getDefault().getLog().error(
                    "Cannot import " + selectionPage.getSourcePath(), e); //$NON-NLS-1$
            return false;
        } finally {
            // Runs on success and on failure alike, so the unpacked copy does not outlive the
            // wizard's finish.
            FileUtils.delete(root);
        }
        return true;
    }

    private static void importThemes(File file) throws IOException, CoreException {
        if (!file.isFile())
            return;
        IResourceManager resourceManager = MindMapUI.getResourceManager();
        IStyleSheet userThemeSheet = resourceManager.getUserThemeSheet();
        // Only styles in the "master-styles" group are read, which is where export places themes.
        for (IStyle theme : Core.getStyleSheetBuilder().loadFromFile(file)
                .getStyles("master-styles")) { //$NON-NLS-1$
            // Each theme goes through importStyle on the user sheet before addStyle, as export
            // does with its own sheet.
            userThemeSheet.addStyle(userThemeSheet.importStyle(theme), "master-styles"); //$NON-NLS-1$
        }
        // Saved once, after all themes are added.
        resourceManager.saveUserThemeSheet();
    }

    private static void importTemplates(File dir) throws IOException {
        String[] names = dir.list();
        // dir.list() is null when the folder is absent, so the loop then does nothing.
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            // Both .xmt and .fenbevo files count as templates; the shown name drops the extension,
            // e.g. "Plan.fenbevo" becomes "Plan".
            if (name.endsWith(".xmt") || name.endsWith(".fenbevo")) //$NON-NLS-1$ //$NON-NLS-2$
                MindMapUI.getResourceManager().addUserTemplate(new ClonedTemplate(
                        new File(dir, name).toURI(), name.substring(0, name.lastIndexOf('.'))));
        }
    }

    private static void importClipArts(File dir, String groupName) throws IOException {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
            return;
        File groupDir = new File(GalleryCore.getPath("gallery"), groupName); //$NON-NLS-1$
        // Picks an unused folder name: if "Art" exists, it tries "Art 2", then "Art 3", and so on.
        for (int i = 2; groupDir.exists(); i++) {
            groupDir = new File(GalleryCore.getPath("gallery"), groupName + ' ' + i); //$NON-NLS-1$
        }
        FileUtils.ensureDirectory(groupDir);
        for (File file : files) {
            // Only files that GalleryCore accepts as images are copied; any other file in cliparts
            // is skipped.
            if (GalleryCore.isImageFile(file.getName()))
                Files.copy(file.toPath(), new File(groupDir, file.getName()).toPath());
        }
        GalleryCore.getInstance().getUserGalleryGroups().add(
                new LocalGalleryGroup(groupDir, groupDir.getName()));
        // Listeners are told only after the new group has been added to the user groups.
        GalleryCore.getInstance().fireGalleryChanged();
    }

    private static void importMarkers(File resourceDir, File file) throws IOException,
            CoreException {
        if (!file.isFile())
            return;
        IMarkerSheet sourceSheet = Core.getMarkerSheetBuilder().loadFromFile(file,
                new MarkerResourceProvider(new DirectoryInputSource(resourceDir), null));
        IResourceManager resourceManager = MindMapUI.getResourceManager();
        for (IMarkerGroup group : sourceSheet.getMarkerGroups()) {
            // Every group goes into the user marker sheet, which is saved once after the loop.
            resourceManager.getUserMarkerSheet().importGroup(group);
        }
        resourceManager.saveUserMarkerSheet();
    }

}
