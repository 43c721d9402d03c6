/*
 * Tests the resource import and export wizards through the workbench. One test builds a user
 * template, a theme, a marker group and a clip-art group, exports them to one bundle and imports
 * it back through the import command's dialog. Others import marker packages, or open the wizards
 * and check when Finish is enabled. Every test writes scratch files under a per-instance temporary
 * directory, which clean deletes after each test along with any editors the test opened.
 * runInDialog hands the dialog shell to a driver, and importThroughWizard uses it to enter a path
 * and press Finish.
 */
package org.fenbevo.tests.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.Core;
import org.fenbevo.core.internal.dom.MarkerResourceProvider;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.io.DirectoryInputSource;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.ClonedTemplate;
import org.fenbevo.ui.internal.xmindresource.ClipArtResourcePage;
import org.fenbevo.ui.internal.xmindresource.FenbeVoResourceImpExpUtils;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ResourceTest {

    private final IResourceManager resources = MindMapUI.getResourceManager();

    /**
     * The nanoTime suffix gives each test instance its own path; nothing creates the directory
     * here, so write, markerPackage and the export test create it before use.
     */
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "resourcetest" //$NON-NLS-1$
            + System.nanoTime());

    @AfterEach
    public void clean() {
        FileUtils.delete(dir);
        // Closes the editor that the export test opens to save its workbook, so later tests start
        // with no open editors.
        Workbench.closeOpenedEditors();
    }

    /**
     * Creates missing parent directories first, then writes the text, replacing any file already
     * there, and returns the file for the loaders to read.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(dir, name);
        FileUtils.ensureDirectory(file.getParentFile());
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Borrows the first item of the first gallery group as a real image file, so at least one
     * gallery group with one item must exist and its URL must be a file URL.
     */
    private static File image() {
        return new File(GalleryCore.getInstance().getGalleryGroups().get(0).getItems().get(0)
                .getURL().getPath());
    }

    /**
     * One group "Travel" with one marker whose resource is plane.png; the tests supply that image
     * beside the sheet, either in the directory or in a zip.
     */
    private static final String MARKER_SHEET = "<marker-sheet><marker-group id=\"g\" name=\"Travel\">" //$NON-NLS-1$
            + "<marker id=\"m\" name=\"Plane\" resource=\"plane.png\"/></marker-group></marker-sheet>"; //$NON-NLS-1$

    /**
     * Runs the command, whose handler opens a dialog, and the driver in that dialog; the dialog is
     * closed when the driver leaves it open.
     */
    private static void runInDialog(String commandId, Consumer<Shell> driver) throws Exception {
        Widgets.whenOpen(WizardDialog.class, driver, () -> Workbench.window()
                .getService(IHandlerService.class).executeCommand(commandId, null));
    }

    /**
     * The first Text in the dialog is taken as the path field; Finish must be enabled before it is
     * pressed, so a bundle the wizard rejects fails here.
     */
    private static void importThroughWizard(File file) throws Exception {
        runInDialog("org.fenbevo.ui.xmindresource.importResources", dialog -> { //$NON-NLS-1$
            Widgets.find(dialog, Text.class, text -> true).get(0).setText(file.getPath());
            assertTrue(Widgets.button(dialog, "&Finish").isEnabled()); //$NON-NLS-1$
            Widgets.select(Widgets.button(dialog, "&Finish")); //$NON-NLS-1$
        });
    }

    @Test
    public void exportedBundleImportsBackThroughTheImportWizard() throws Exception {
        File workbook = new File(dir, "plan.fnb"); //$NON-NLS-1$
        FileUtils.ensureDirectory(dir);
        // The workbook is saved from a fresh editor so the template has a real file to clone.
        Workbench.openNewEditor().save(workbook.getPath());
        ITemplate template = resources.addUserTemplate(new ClonedTemplate(workbook.toURI(),
                "Plan")); //$NON-NLS-1$
        // The one-style sheet puts "ocean" in the master-styles group, so the first style of that
        // group is the theme.
        IStyle sourceTheme = Core.getStyleSheetBuilder().loadFromFile(write("styles.xml", //$NON-NLS-1$
                "<styles><style id=\"ocean\" type=\"theme\" name=\"Ocean\" group=\"master-styles\">" //$NON-NLS-1$
                        + "<property key=\"fill\" value=\"#0000ff\"/></style></styles>")) //$NON-NLS-1$
                .getStyles("master-styles").iterator().next(); //$NON-NLS-1$
        IStyleSheet themes = resources.getUserThemeSheet();
        IStyle theme = themes.importStyle(sourceTheme);
        // Puts plane.png beside markerSheet.xml so the MarkerResourceProvider over dir can resolve
        // the marker's resource.
        Files.copy(image().toPath(), new File(dir, "plane.png").toPath()); //$NON-NLS-1$
        IMarkerGroup markers = resources.getUserMarkerSheet().importGroup(Core
                .getMarkerSheetBuilder().loadFromFile(write("markerSheet.xml", MARKER_SHEET), //$NON-NLS-1$
                        new MarkerResourceProvider(new DirectoryInputSource(dir), null))
                .getMarkerGroups().get(0));
        // A "Trip" folder under the gallery path holding one image becomes a clip-art group, added
        // straight to the user group list.
        File clipArtDir = new File(GalleryCore.getPath("gallery"), "Trip"); //$NON-NLS-1$ //$NON-NLS-2$
        FileUtils.ensureDirectory(clipArtDir);
        Files.copy(image().toPath(), new File(clipArtDir, "sea.png").toPath()); //$NON-NLS-1$
        IGalleryGroup clipArt = new LocalGalleryGroup(clipArtDir, "Trip"); //$NON-NLS-1$
        List<IGalleryGroup> userGroups = GalleryCore.getInstance().getUserGalleryGroups();
        userGroups.add(clipArt);
        // Counts are taken after setup, so each later assertion measures only what the import
        // adds.
        int templateCount = resources.getUserTemplates().size();
        int themeCount = themes.getStyles("master-styles").size(); //$NON-NLS-1$
        int markerCount = resources.getUserMarkerSheet().getMarkerGroups().size();

        File bundle = new File(dir, "Trip.xrb"); //$NON-NLS-1$
        assertEquals(IStatus.OK, FenbeVoResourceImpExpUtils.exportResourceBundle(
                List.of(template, theme, markers, clipArt), bundle.getPath()));
        // With the theme removed, the import has to add it again: the count returns to themeCount,
        // which included the theme, and findStyle shows the id and the fill survive.
        themes.removeStyle(theme);
        importThroughWizard(bundle);

        // The original template is still registered, so the import adds a second one.
        assertEquals(templateCount + 1, resources.getUserTemplates().size());
        assertEquals(themeCount, themes.getStyles("master-styles").size()); //$NON-NLS-1$
        assertEquals("#0000ff", themes.findStyle("ocean").getProperty("fill")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        List<IMarkerGroup> groups = resources.getUserMarkerSheet().getMarkerGroups();
        assertEquals(markerCount + 1, groups.size());
        // The imported group is appended at index markerCount; reading one byte shows that its
        // marker image has content.
        try (InputStream in = groups.get(markerCount).getMarkers().get(0).getResource()
                .getInputStream()) {
            assertTrue(in.read() >= 0);
        }
        // The imported clip-art group is the last user group; the original "Trip" still exists,
        // and the test expects the copy to be named "Trip 2". Both groups are deleted afterwards,
        // so the gallery keeps neither one.
        IGalleryGroup imported = userGroups.get(userGroups.size() - 1);
        assertEquals("Trip 2", imported.getName()); //$NON-NLS-1$
        assertEquals(1, imported.getItems().size());
        GalleryCore.getInstance().deleteUserGroup(clipArt);
        GalleryCore.getInstance().deleteUserGroup(imported);
    }

    /** A marker package of MARKER_SHEET with the image as plane.png. */
    private File markerPackage(String name, byte[] image) throws Exception {
        File markerPackage = new File(dir, name);
        FileUtils.ensureDirectory(dir);
        // The sheet entry comes first and the image second, both at the zip's root, matching the
        // relative resource name in MARKER_SHEET.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(markerPackage))) {
            zip.putNextEntry(new ZipEntry("markerSheet.xml")); //$NON-NLS-1$
            zip.write(MARKER_SHEET.getBytes());
            zip.putNextEntry(new ZipEntry("plane.png")); //$NON-NLS-1$
            zip.write(image);
        }
        return markerPackage;
    }

    @Test
    public void markerPackagesImportImagesBesideTheirSheetsEachUnderAPathOfItsOwn() throws Exception {
        byte[] plane = Files.readAllBytes(image().toPath());
        // otherPlane is plane with one zero byte added, so the two packages carry different images
        // under the same name plane.png. The byte comparisons below then show that each group
        // reads its own image and that the second import did not overwrite the first.
        byte[] otherPlane = Arrays.copyOf(plane, plane.length + 1);
        IMarkerSheet userMarkers = resources.getUserMarkerSheet();
        int markerCount = userMarkers.getMarkerGroups().size();
        importThroughWizard(markerPackage("travel.xmp", plane)); //$NON-NLS-1$
        importThroughWizard(markerPackage("trips.xmp", otherPlane)); //$NON-NLS-1$
        // Groups are appended in import order, so travel.xmp's group is at markerCount and
        // trips.xmp's follows it.
        assertEquals(markerCount + 2, userMarkers.getMarkerGroups().size());
        IMarkerGroup imported = userMarkers.getMarkerGroups().get(markerCount);
        assertEquals("Travel", imported.getName()); //$NON-NLS-1$
        try (InputStream in = imported.getMarkers().get(0).getResource().getInputStream()) {
            assertArrayEquals(plane, in.readAllBytes());
        }
        try (InputStream in = userMarkers.getMarkerGroups().get(markerCount + 1).getMarkers()
                .get(0).getResource().getInputStream()) {
            assertArrayEquals(otherPlane, in.readAllBytes());
        }
    }

    @Test
    public void importWizardCannotFinishWithNothingToImport() throws Exception {
        // An empty file stands for a bundle with nothing in it; Finish is disabled before any path
        // is entered and stays disabled after this one.
        File bundle = write("empty.xrb", ""); //$NON-NLS-1$ //$NON-NLS-2$
        runInDialog("org.fenbevo.ui.xmindresource.importResources", dialog -> { //$NON-NLS-1$
            Button finish = Widgets.button(dialog, "&Finish"); //$NON-NLS-1$
            assertFalse(finish.isEnabled());
            Widgets.find(dialog, Text.class, text -> true).get(0).setText(bundle.getPath());
            assertFalse(finish.isEnabled());
        });
    }

    @Test
    public void markersExportOpensOnTheMarkersTabAndCannotFinishUnlicensed() throws Exception {
        runInDialog("org.fenbevo.ui.xmindresource.exportMarkers", dialog -> { //$NON-NLS-1$
            CTabFolder tabs = Widgets.find(dialog, CTabFolder.class, folder -> true).get(0);
            // The export dialog is expected to have four tabs, with the exportMarkers command
            // preselecting Markers.
            assertEquals(4, tabs.getItemCount());
            assertEquals("Markers", tabs.getSelection().getText()); //$NON-NLS-1$
            // Waits up to 10 units of Widgets.waitUntil for a visible "Upgrade to Pro" button
            // before checking Finish. The driver then presses Cancel itself to close the dialog.
            assertTrue(Widgets.waitUntil(() -> !Widgets.find(dialog, Button.class,
                    button -> button.isVisible() && "Upgrade to Pro".equals(button.getText())) //$NON-NLS-1$
                    .isEmpty(), 10));
            assertFalse(Widgets.button(dialog, "&Finish").isEnabled()); //$NON-NLS-1$
            Widgets.select(Widgets.button(dialog, "Cancel")); //$NON-NLS-1$
        });
    }

    /**
     * A tab with nothing to export has no viewer.
     */
    public static class EmptyClipArtPage extends ClipArtResourcePage {
        /**
         * Wraps selectAllItems(true) so the test can call it.
         */
        void selectAll() {
            selectAllItems(true);
        }
    }

    @Test
    public void selectAllOnATabWithNothingToExportSelectsNothing() {
        // The page is constructed but its controls are never created, so it has no viewer; select
        // all must then leave the selection empty.
        EmptyClipArtPage page = new EmptyClipArtPage();
        page.selectAll();
        assertTrue(page.getSelectedResources().isEmpty());
    }

}
