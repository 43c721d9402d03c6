/*
 * Checks the cloud library's own jobs with no syncer attached. Each test starts from an emptied
 * library with its current folder path reset. It builds folders and imported maps through the
 * library, then checks the stored folder tree, the library's workbook refs, the editor's workbook
 * or the dialog texts. Handlers are fetched by command id and run on a selection through the Cloud
 * helper. Cloud.answer gathers the texts shown while an action runs, given the label of the button
 * to answer with. Every test closes the editors it opened afterwards.
 */
package org.fenbevo.tests.seawind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ITopic;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.internal.seawind.dashboard.CloudMapFolderListPage;
import org.fenbevo.ui.internal.seawind.handlers.DeleteCloudFolderHandler;
import org.fenbevo.ui.internal.seawind.handlers.DeleteCloudMapHandler;
import org.fenbevo.ui.internal.seawind.handlers.DuplicateCloudMapHandler;
import org.fenbevo.ui.internal.seawind.handlers.MoveCloudFolderHandler;
import org.fenbevo.ui.internal.seawind.handlers.MoveCloudMapHandler;
import org.fenbevo.ui.internal.seawind.handlers.OpenCloudWorkbooksHandler;
import org.fenbevo.ui.internal.seawind.handlers.SeawindEncrptionHandler;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.wizards.ISaveWizard;
import org.fenbevo.ui.wizards.SaveOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cloud library's jobs on this computer (no syncer): folders, importing, opening and saving
 * cloud maps, duplicating, deleting and moving, through the plug-in's registered handlers.
 */
public class CloudLibraryTest {

    /**
     * Shared library from Cloud.library(); the same object serves every test, so each test resets
     * it first.
     */
    private SeawindLibrary library;

    @BeforeEach
    public void emptyLibrary() throws Exception {
        library = Cloud.library();
        // Clears the maps and folders, and the current folder path, left by an earlier test;
        // assertions such as the exact ref lists below rely on starting empty.
        library.removeAll();
        library.setCurrentFolderPath(null);
    }

    @AfterEach
    public void closeEditors() {
        // Later tests compare the active editor with the start editor, so editors opened by a test
        // must not carry over.
        Workbench.closeOpenedEditors();
    }

    /**
     * The title becomes the map's name with ".fnb" added (e.g. "Trip" shows as "Trip.fnb" in
     * dialogs); the remaining strings become the titles of the root topic's attached children.
     */
    private SeawindWorkbookRef importMap(String title, String... children) throws Exception {
        return Cloud.importMap(library, title, children);
    }

    private SeawindFolderManager folders() {
        return library.getSeawindFolderManager();
    }

    /**
     * Searches only the direct children of parent by exact title and returns the first match;
     * tests use the null result to assert that a folder is gone.
     */
    private SeawindFolder folder(SeawindFolder parent, String title) {
        for (SeawindFolder folder : parent.getFolders()) {
            if (folder.getTitle().equals(title))
                return folder;
        }
        return null;
    }

    private SeawindFile file(IWorkbookRef ref) {
        // Takes the workbook id from the ref's cloud URI and looks up the folder manager's file
        // entry, which moveFile needs.
        return folders().getSeawindFile(URIUtils.getWorkbookIdFromURI(ref.getURI()));
    }

    /**
     * Plans and Ideas are made at root and Trip goes into Plans; Plans is renamed Projects and
     * Ideas goes under it. Notes stays at root.
     */
    @Test
    public void foldersAreMadeRenamedMovedAndRemovedWithTheirMaps() throws Exception {
        SeawindFolder root = folders().getRootSeawindFolder();
        library.newFolder(root, "Plans"); //$NON-NLS-1$
        library.newFolder(root, "Ideas"); //$NON-NLS-1$
        SeawindWorkbookRef trip = importMap("Trip", "Tickets"); //$NON-NLS-1$ //$NON-NLS-2$
        SeawindWorkbookRef notes = importMap("Notes"); //$NON-NLS-1$
        SeawindFolder plans = folder(root, "Plans"); //$NON-NLS-1$
        library.moveFile(file(trip), plans.getPath());
        library.renameFolder(plans, "Projects"); //$NON-NLS-1$
        library.moveFolder(folder(root, "Ideas"), plans.getPath()); //$NON-NLS-1$

        // Reads folders.json back from the manager's storage, so the checks see what was persisted
        // and not only the live objects.
        SeawindFolder saved = new SeawindFolder(JSON.readObject(
                folders().getStorage().getInputSource(), "folders.json")); //$NON-NLS-1$
        SeawindFolder projects = folder(saved, "Projects"); //$NON-NLS-1$
        assertNull(folder(saved, "Ideas")); //$NON-NLS-1$
        assertNotNull(folder(projects, "Ideas")); //$NON-NLS-1$
        // Only Trip's id is in Projects; Notes was never moved and stays at root.
        assertEquals(List.of(URIUtils.getWorkbookIdFromURI(trip.getURI())),
                projects.getFiles().stream().map(SeawindFile::getIdentifier).toList());
        // The calls above leave the current folder at plans' path, as plans reports it after the
        // rename.
        assertEquals(plans.getPath(), folders().getCurrentFolderPath());

        // Removing the folder takes the maps inside it along: Trip can no longer be found by id
        // and only Notes remains. Root has no subfolders left, since Ideas was inside.
        library.removeFolder(plans);
        assertNull(library.findWorkbookRefById(URIUtils.getWorkbookIdFromURI(trip.getURI())));
        assertEquals(List.of(notes), new ArrayList<IWorkbookRef>(library.getWorkbookRefs()));
        assertTrue(root.getFolders().isEmpty());
    }

    /**
     * The path of "Plan" is a string prefix of the path of "Plans", and the two must still count
     * as separate folders, so the move has to succeed.
     */
    @Test
    public void aFolderMovesIntoASiblingWhoseTitleBeginsWithItsOwn() throws Exception {
        SeawindFolder root = folders().getRootSeawindFolder();
        library.newFolder(root, "Plan"); //$NON-NLS-1$
        library.newFolder(root, "Plans"); //$NON-NLS-1$
        library.moveFolder(folder(root, "Plan"), folder(root, "Plans").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        assertNotNull(folder(folder(root, "Plans"), "Plan")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void theListViewRefusesToRenameAFolderToTheTitleOfASibling() throws Exception {
        SeawindFolder root = folders().getRootSeawindFolder();
        library.newFolder(root, "Plans"); //$NON-NLS-1$
        library.newFolder(root, "Ideas"); //$NON-NLS-1$
        // The page gets an empty dashboard context; only the library is needed for renaming.
        CloudMapFolderListPage page = new CloudMapFolderListPage(Cloud.emptyDashboardContext(),
                library);
        // Child shell of the workbench window; it is disposed in the finally block with the page.
        Shell shell = new Shell(Workbench.window().getShell());
        try {
            shell.setLayout(new FillLayout());
            page.createControl(shell);
            // Fills the table viewer with the current folder's contents before a row can be
            // selected.
            page.update(null);
            TableViewer viewer = page.getAdapter(TableViewer.class);
            // Selects the folder to rename; the rename acts on the viewer's selection.
            viewer.setSelection(new StructuredSelection(folder(root, "Ideas"))); //$NON-NLS-1$
            // the shell's Rename, then the new title typed and Enter
            ((Runnable) shell.getData("org.fenbevo.ui.seawind.dashboard.renameFolderHelper")).run(); //$NON-NLS-1$
            // The inline editor is the first Text found inside the table.
            Text title = Workbench.find(viewer.getTable(), Text.class).get(0);
            title.setText("Plans"); //$NON-NLS-1$
            Event enter = new Event();
            // A key-down with SWT.CR commits the typed title, as pressing Enter would.
            enter.keyCode = SWT.CR;
            title.notifyListeners(SWT.KeyDown, enter);
            // Both titles are still present, so the rename to an existing sibling title was
            // refused and Ideas kept its name.
            assertNotNull(folder(root, "Ideas")); //$NON-NLS-1$
            assertNotNull(folder(root, "Plans")); //$NON-NLS-1$
        } finally {
            page.dispose();
            shell.dispose();
        }
    }

    /**
     * Runs the plug-in's e4 command that opens the cloud map of the URI.
     */
    private static Object openCloudFile(URI uri) {
        // Builds the command with the URI string as its only parameter and runs it through the
        // window's handler service, returning the handler's result.
        return Workbench.window().getService(EHandlerService.class).executeHandler(
                Workbench.window().getService(ECommandService.class).createCommand(
                        "org.fenbevo.ui.seawind.command.openCloudFile", //$NON-NLS-1$
                        java.util.Map.of("org.fenbevo.ui.seawind.commandparameter.openCloudFile.uri", //$NON-NLS-1$
                                uri.toString())));
    }

    @Test
    public void importedMapOpensInTheEditorFromItsCloudUriAndSavesBack() throws Exception {
        SeawindWorkbookRef trip = importMap("Trip", "Tickets", "Hotel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // importMap leaves the map stored, so the ref exists before anything opens it.
        assertTrue(trip.exists());
        // The host finds the cloud maps through the plug-in's factory for "seawind:" URIs.
        assertSame(trip, MindMapUIPlugin.getDefault().getWorkbookRefFactory()
                .createWorkbookRef(trip.getURI(), null));

        // The dashboard opens a map through the host's open-workbook command.
        OpenCloudWorkbooksHandler.openFile(trip.getURI());
        // The children of the first sheet's root topic come back in import order.
        assertEquals(List.of("Tickets", "Hotel"), Cloud.childTitles( //$NON-NLS-1$ //$NON-NLS-2$
                ((MindMapEditor) Workbench.page().getActiveEditor()).getWorkbook()));
        // Closes the first editor so that the second route, the e4 command, opens a fresh one.
        Workbench.closeOpenedEditors();

        openCloudFile(trip.getURI());
        MindMapEditor editor = (MindMapEditor) Workbench.page().getActiveEditor();
        assertEquals(List.of("Tickets", "Hotel"), Cloud.childTitles(editor.getWorkbook())); //$NON-NLS-1$ //$NON-NLS-2$

        // Index 1 is the second attached child, "Hotel".
        ITopic hotel = editor.getWorkbook().getSheets().get(0).getRootTopic()
                .getChildren(ITopic.ATTACHED).get(1);
        hotel.setTitleText("Camping"); //$NON-NLS-1$
        editor.doSave(null);
        Workbench.closeOpenedEditors();
        // Closing and reopening the ref makes the checked titles come from the saved content
        // rather than the editor's workbook.
        trip.close(null);
        trip.open(null);
        assertEquals(List.of("Tickets", "Camping"), Cloud.childTitles(trip.getWorkbook())); //$NON-NLS-1$ //$NON-NLS-2$
        trip.close(null);
    }

    @Test
    public void missingCloudMapIsReportedInsteadOfOpened() throws Exception {
        // Gives a cloud URI with no stored map behind it, so opening it has to fail.
        URI pending = library.createNewWorkbookRefURI("Draft", true); //$NON-NLS-1$
        List<String> texts = new ArrayList<String>();
        Cloud.answer(IDialogConstants.OK_LABEL, texts, () -> openCloudFile(pending));
        assertTrue(texts.contains("This cloud map does not exist."), texts.toString()); //$NON-NLS-1$
        // The start editor is still active, so no editor opened for the missing map.
        assertSame(Workbench.startEditor(), Workbench.page().getActiveEditor());
    }

    @Test
    public void saveWizardIsNotAvailableBeforeTheCloudIsActive() throws Exception {
        ISaveWizard wizard = Cloud.saveWizard();
        SaveOptions options = new SaveOptions("Budget"); //$NON-NLS-1$
        // Without an active cloud the wizard reports priority 25 and refuses to ask for a target;
        // CloudSyncTest shows 75 once a syncer has started.
        assertEquals(25, wizard.getPriorityFor(Cloud.saveContext(), options));
        assertThrows(ISaveWizard.SaveWizardNotAvailable.class,
                () -> wizard.askForTargetURI(Cloud.saveContext(), options));
    }

    @Test
    public void encryptionCommandTellsWhatItDoes() throws Exception {
        List<String> texts = new ArrayList<String>();
        Cloud.answer(IDialogConstants.OK_LABEL, texts, () -> Cloud.execute(Cloud.handler(
                "org.fenbevo.ui.seawind.command.encryption", SeawindEncrptionHandler.class))); //$NON-NLS-1$
        // Only checks that some message was shown, not its wording.
        assertFalse(texts.isEmpty());
    }

    @Test
    public void duplicateCopiesTheFirstSelectedMap() throws Exception {
        SeawindWorkbookRef trip = importMap("Trip", "Tickets"); //$NON-NLS-1$ //$NON-NLS-2$
        // Runs with two maps selected, Trip and a freshly imported Notes; only the first is
        // copied.
        Cloud.execute(Cloud.handler("org.fenbevo.ui.command.duplicate", //$NON-NLS-1$
                DuplicateCloudMapHandler.class), trip, importMap("Notes")); //$NON-NLS-1$

        // The copy is named after the first map plus " copy"; the count of 3 is Trip, Notes and
        // the copy.
        IWorkbookRef copy = Cloud.find(library, "Trip.fnb copy"); //$NON-NLS-1$
        assertEquals(3, library.getWorkbookRefs().size());
        copy.open(null);
        assertEquals(List.of("Tickets"), Cloud.childTitles(copy.getWorkbook())); //$NON-NLS-1$
        copy.close(null);
    }

    @Test
    public void deleteAsksWithTheMapNameOrCountAndSkipsAnEmptySelection() throws Exception {
        SeawindWorkbookRef trip = importMap("Trip"); //$NON-NLS-1$
        SeawindWorkbookRef notes = importMap("Notes"); //$NON-NLS-1$
        SeawindWorkbookRef list = importMap("List"); //$NON-NLS-1$
        DeleteCloudMapHandler handler = (DeleteCloudMapHandler) Cloud.handler(
                "org.eclipse.ui.edit.delete", DeleteCloudMapHandler.class); //$NON-NLS-1$

        List<String> texts = new ArrayList<String>();
        // With an empty selection no dialog appears, so no texts are gathered.
        Cloud.answer(IDialogConstants.CANCEL_LABEL, texts, () -> Cloud.execute(handler));
        assertTrue(texts.isEmpty());

        // One map selected: the question names it, and Cancel leaves all 3 maps.
        Cloud.answer(IDialogConstants.CANCEL_LABEL, texts, () -> Cloud.execute(handler, trip));
        assertTrue(texts.contains("Delete 'Trip.fnb'?"), texts.toString()); //$NON-NLS-1$
        assertEquals(3, library.getWorkbookRefs().size());

        texts.clear();
        // Two maps selected: the question gives the count, and the "Delete" button removes both,
        // leaving only List.
        Cloud.answer("Delete", texts, () -> Cloud.execute(handler, trip, notes)); //$NON-NLS-1$
        assertTrue(texts.contains("Delete these 2 maps?"), texts.toString()); //$NON-NLS-1$
        assertEquals(List.of(list), new ArrayList<IWorkbookRef>(library.getWorkbookRefs()));
        // The working set no longer mentions the deleted map.
        assertFalse(library.getWorkingSet().toString().contains("Trip")); //$NON-NLS-1$
    }

    @Test
    public void deletingAFolderDeletesItsMaps() throws Exception {
        SeawindFolder root = folders().getRootSeawindFolder();
        library.newFolder(root, "Old"); //$NON-NLS-1$
        SeawindWorkbookRef trip = importMap("Trip"); //$NON-NLS-1$
        SeawindWorkbookRef notes = importMap("Notes"); //$NON-NLS-1$
        // Trip goes into Old; Notes stays at root and must survive the folder's deletion.
        library.moveFile(file(trip), folder(root, "Old").getPath()); //$NON-NLS-1$

        List<String> texts = new ArrayList<String>();
        Cloud.answer("Delete", texts, () -> Cloud.execute(Cloud.handler( //$NON-NLS-1$
                "org.eclipse.ui.edit.delete", DeleteCloudFolderHandler.class), folder(root, "Old"))); //$NON-NLS-1$ //$NON-NLS-2$
        // The question names the folder and says its maps go with it.
        assertTrue(texts.contains("Delete folder 'Old' and the maps in it?"), texts.toString()); //$NON-NLS-1$
        assertNull(folder(root, "Old")); //$NON-NLS-1$
        assertEquals(List.of(notes), new ArrayList<IWorkbookRef>(library.getWorkbookRefs()));
    }

    @Test
    public void moveToPutsMapsAndFoldersIntoTheChosenFolder() throws Exception {
        SeawindFolder root = folders().getRootSeawindFolder();
        library.newFolder(root, "Plans"); //$NON-NLS-1$
        SeawindFolder plans = folder(root, "Plans"); //$NON-NLS-1$
        library.newFolder(plans, "Ideas"); //$NON-NLS-1$
        SeawindWorkbookRef trip = importMap("Trip"); //$NON-NLS-1$
        SeawindWorkbookRef notes = importMap("Notes"); //$NON-NLS-1$
        library.moveFile(file(trip), plans.getPath());
        library.moveFile(file(notes), plans.getPath());

        // The dialog opens on the top folder; OK moves there.
        Cloud.answer(IDialogConstants.OK_LABEL, new ArrayList<String>(), () -> Cloud.execute(
                Cloud.handler("org.fenbevo.ui.seawind.command.moveTo", MoveCloudMapHandler.class), //$NON-NLS-1$
                trip, notes));
        // Both maps leave Plans for root, the folder the dialog opens on.
        assertEquals(root.getPath(), file(trip).getOwnedParent().getPath());
        assertEquals(root.getPath(), file(notes).getOwnedParent().getPath());

        // The folder handler moves Ideas from Plans to root, leaving Plans with no subfolders.
        Cloud.answer(IDialogConstants.OK_LABEL, new ArrayList<String>(), () -> Cloud.execute(
                Cloud.handler("org.fenbevo.ui.seawind.command.moveTo", MoveCloudFolderHandler.class), //$NON-NLS-1$
                folder(plans, "Ideas"))); //$NON-NLS-1$
        assertNotNull(folder(root, "Ideas")); //$NON-NLS-1$
        assertTrue(plans.getFolders().isEmpty());
    }

}
