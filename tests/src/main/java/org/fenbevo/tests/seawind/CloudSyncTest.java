/*
 * Tests syncing between the library and the cloud, with the plug-in's mocked client over a
 * temporary directory standing in for the service. Before each test the library is emptied, and a
 * syncer with its own job runner is attached and started for the test account. Setup then waits
 * until the sync jobs settle. Tests change the local side, or the server side through a second
 * client on the same storage, then sync and read the JSON entries under the user's path directly.
 * After each test the syncer is shut down and detached, and editors are closed.
 */
package org.fenbevo.tests.seawind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.io.DirectoryStorage;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.gef.IViewer;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.PathInfo;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.seawind.internal.core.SheetSerializer;
import org.fenbevo.seawind.internal.core.StorageEntryEntity;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.audio.AudioNotesTest;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.audionotes.AudioNotesUtils;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.seawind.JobRunner;
import org.fenbevo.ui.internal.seawind.MockedSeawindClient;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindSyncer;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.internal.seawind.dashboard.CloudDashboardPage;
import org.fenbevo.ui.internal.seawind.handlers.OpenCloudWorkbooksHandler;
import org.fenbevo.ui.internal.seawind.handlers.SyncHandler;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.wizards.ISaveWizard;
import org.fenbevo.ui.wizards.SaveOptions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sync engine between the library and the cloud, with the plug-in's own mocked client over a
 * folder as the cloud service.
 */
public class CloudSyncTest {

    private SeawindLibrary library;

    /**
     * The storage behind every mocked client; tests read and write it under Cloud.USER + "/" to
     * see or seed the cloud state.
     */
    private DirectoryStorage server;

    /**
     * Its job family is how idle() finds the sync jobs.
     */
    private JobRunner runner;

    private SeawindSyncer syncer;

    /**
     * The syncer is attached to the library before it starts, and the setup waits, so each test
     * begins from a finished first sync.
     */
    @BeforeEach
    public void signIn() throws Exception {
        library = Cloud.library();
        library.removeAll();
        library.setCurrentFolderPath(null);
        server = new DirectoryStorage(Cloud.tempDir());
        runner = new JobRunner(0);
        syncer = new SeawindSyncer(library, new MockedSeawindClient(server), runner);
        library.setSyncer(syncer);
        syncer.startUp(Cloud.account());
        awaitSynced();
    }

    @AfterEach
    public void shutDown() throws Exception {
        // Shuts the syncer down with a null monitor before detaching it from the shared library,
        // so later tests start with no syncer attached.
        syncer.shutDown(new NullProgressMonitor());
        library.setSyncer(null);
        Workbench.closeOpenedEditors();
    }

    private boolean idle() {
        for (Job job : Job.getJobManager().find(runner.getFamily())) {
            // Only RUNNING and WAITING count as busy; a job that is asleep, scheduled for later,
            // does not hold up idle().
            if (job.getState() == Job.RUNNING || job.getState() == Job.WAITING)
                return false;
        }
        // No job is active, and the library also has to report SYNCED.
        return library.getStatus() == SeawindLibrary.SYNCED;
    }

    /**
     * Waits for the sync, then runs the sync scheduled after it at once (the quick follow-up that
     * uploads ask for) and waits for that.
     */
    private void awaitSynced() throws Exception {
        Cloud.await(this::idle);
        // idle() ignores sleeping jobs, so without this wake-up the checks could run before the
        // scheduled follow-up sync.
        Job.getJobManager().wakeUp(runner.getFamily());
        Cloud.await(this::idle);
    }

    private void sync() throws Exception {
        // Starts a sync explicitly and then waits for it and its follow-up.
        library.sync();
        awaitSynced();
    }

    /** Another computer of the same user. */
    private MockedSeawindClient otherClient() {
        // Shares the server storage, so whatever this client uploads is what the test's syncer
        // downloads.
        MockedSeawindClient client = new MockedSeawindClient(server);
        client.grantAuthorization(Cloud.USER, "t0k3n"); //$NON-NLS-1$
        return client;
    }

    private JSONObject serverObject(String path) throws Exception {
        // Reads a JSON entry from the user's area of the server storage.
        return JSON.readObject(server.getInputSource(), Cloud.USER + "/" + path); //$NON-NLS-1$
    }

    /** The titles of the maps in the cloud, sorted. */
    private List<String> serverTitles() throws Exception {
        List<String> titles = new ArrayList<String>();
        // readOrCreateObject gives an empty object when workbooks.json is absent, and optJSONArray
        // then gives null, which the loop condition turns into an empty list.
        JSONArray workbooks = JSON.readOrCreateObject(server.getInputSource(),
                Cloud.USER + "/workbooks.json").optJSONArray("workbooks"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; workbooks != null && i < workbooks.length(); i++)
            titles.add(workbooks.getJSONObject(i).getString("title")); //$NON-NLS-1$
        // Natural ordering, so comparisons do not depend on the order the server lists maps in.
        titles.sort(null);
        return titles;
    }

    private static String id(IWorkbookRef ref) {
        return URIUtils.getWorkbookIdFromURI(ref.getURI());
    }

    private static JSONObject content(String... children) throws Exception {
        // Builds a new workbook's first sheet with the given children under its root topic and
        // serializes it as sheet JSON for direct upload.
        IWorkbook workbook = WorkbookFiles.newWorkbook();
        ISheet sheet = workbook.getSheets().get(0);
        for (String title : children) {
            ITopic topic = workbook.createTopic();
            topic.setTitleText(title);
            sheet.getRootTopic().add(topic, ITopic.ATTACHED);
        }
        return new SheetSerializer(sheet, null).serialize();
    }

    private static List<String> childTitles(IWorkbookRef ref) throws Exception {
        // The ref is closed in finally, so a failing read does not leave it open for the next
        // sync.
        ref.open(null);
        try {
            return Cloud.childTitles(ref.getWorkbook());
        } finally {
            ref.close(null);
        }
    }

    @Test
    public void newMapsAndFoldersAreUploaded() throws Exception {
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip", "Tickets"); //$NON-NLS-1$ //$NON-NLS-2$
        SeawindWorkbookRef notes = Cloud.importMap(library, "Notes"); //$NON-NLS-1$
        SeawindFolder root = library.getSeawindFolderManager().getRootSeawindFolder();
        library.newFolder(root, "Plans"); //$NON-NLS-1$
        // The folder path is the parent path plus "/" plus the title.
        library.moveFile(library.getSeawindFolderManager().getSeawindFile(id(trip)),
                root.getPath() + "/Plans"); //$NON-NLS-1$
        sync();

        // Server titles carry the ".fnb" suffix that local import adds.
        assertEquals(List.of("Notes.fnb", "Trip.fnb"), serverTitles()); //$NON-NLS-1$ //$NON-NLS-2$
        String sheetId = trip.getSeawindWorkbook().getSheets().get(0).getId();
        // Uploaded sheet content is stored per revision; the first upload is rev 1.
        assertTrue(server.getInputSource().hasEntry(Cloud.USER + "/workbooks/" + id(trip) //$NON-NLS-1$
                + "/sheets/" + sheetId + "/revs/1/content.json")); //$NON-NLS-1$ //$NON-NLS-2$
        SeawindFolder folders = new SeawindFolder(serverObject("folders/folders.json")); //$NON-NLS-1$
        SeawindFolder plans = folders.getFolders().iterator().next();
        assertEquals("Plans", plans.getTitle()); //$NON-NLS-1$
        assertEquals(id(trip), plans.getFiles().iterator().next().getIdentifier());
        // The local sheet takes the revision the server assigned.
        assertEquals("1", trip.getSeawindWorkbook().getSheets().get(0).getRev()); //$NON-NLS-1$
        assertNull(notes.getSyncStatus());
    }

    @Test
    public void mapsAndFoldersOfAnotherComputerAreDownloaded() throws Exception {
        MockedSeawindClient other = otherClient();
        FieldSet files = new FieldSet();
        // Seeds a 3-byte entry in the server storage, which is uploaded below as the sheet's file.
        try (OutputStream picture = server.getOutputTarget().openEntryStream("s1.png")) { //$NON-NLS-1$
            picture.write(new byte[] { 1, 2, 3 });
        }
        other.addSheetFiles(files, "s1", new JSONEntity(content("Alpha", "Beta")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new StorageEntryEntity(server.getInputSource(), "s1.png")); //$NON-NLS-1$
        // Metadata for workbook w1 with one sheet, s1, whose content and file were added to files
        // above.
        other.uploadWorkbook(null, "w1", new JSONObject().put("id", "w1") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .put("title", "Remote").put("modificationTime", 5L) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .put("sheets", new JSONArray().put(new JSONObject().put("id", "s1") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        .put("title", "Sheet 1"))), files); //$NON-NLS-1$ //$NON-NLS-2$
        // Puts w1 into a Shared folder under the root on the server.
        other.uploadFolderList(null, new JSONObject().put("title", "Root").put("folders", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new JSONArray().put(new JSONObject().put("title", "Shared") //$NON-NLS-1$ //$NON-NLS-2$
                        .put("files", new JSONArray().put("w1"))))); //$NON-NLS-1$ //$NON-NLS-2$
        // Runs the sync through its registered command handler rather than library.sync().
        Cloud.execute(Cloud.handler("org.fenbevo.ui.command.cloud.sync", SyncHandler.class)); //$NON-NLS-1$
        awaitSynced();

        // The remote title is used as is, without ".fnb", since the other client set it directly.
        IWorkbookRef remote = Cloud.find(library, "Remote"); //$NON-NLS-1$
        assertNotNull(remote);
        assertTrue(remote.exists());
        assertEquals(List.of("Alpha", "Beta"), childTitles(remote)); //$NON-NLS-1$ //$NON-NLS-2$
        // The thumbnail of sheet s1 is exactly the 3 bytes uploaded.
        assertArrayEquals(new byte[] { 1, 2, 3 },
                read(((SeawindWorkbookRef) remote).getThumbnailImageData("s1", null))); //$NON-NLS-1$
        SeawindFolder shared = library.getSeawindFolderManager().getRootSeawindFolder()
                .getFolders().iterator().next();
        assertEquals("Shared", shared.getTitle()); //$NON-NLS-1$
        assertEquals("w1", shared.getFiles().iterator().next().getIdentifier()); //$NON-NLS-1$
    }

    private static byte[] read(InputStream input) throws Exception {
        // Closes the given stream after reading it to the end.
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anAudioNoteFileGoesToTheCloudAndComesBack() throws Exception {
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip"); //$NON-NLS-1$
        OpenCloudWorkbooksHandler.openFile(trip.getURI());
        MindMapEditor editor = (MindMapEditor) Workbench.page().getActiveEditor();
        AudioNotesTest.makeCaptureFile();
        ITopic note = AudioNotesTest.recordNote(editor.getWorkbook().getSheets().get(0)
                .getRootTopic(), 1000);
        // The recorded bytes as stored in the workbook before saving, kept to compare later.
        byte[] sound = read(editor.getWorkbook().getManifest()
                .getFileEntry(AudioNotesUtils.getAudioEntryPath(note)).openInputStream());
        editor.doSave(null);
        Workbench.closeOpenedEditors();
        // The ref is closed before syncing, so the sync works on the saved state.
        trip.close(null);
        sync();

        trip.open(null);
        // Reopens to read the audio entry's path on the note topic, the first attached child.
        String path = AudioNotesUtils.getAudioEntryPath(trip.getWorkbook().getSheets().get(0)
                .getRootTopic().getChildren(ITopic.ATTACHED).get(0));
        trip.close(null);
        // The path's hash names the resource under the user's resources/ area on the server.
        String hash = new PathInfo(path).hash;
        assertArrayEquals(sound, read(server.getInputSource().openEntryStream(
                Cloud.USER + "/resources/" + hash))); //$NON-NLS-1$

        // Deletes the local copy of the resource, so the next sync has to fetch it back from the
        // server for the check below to pass.
        library.getSharedResourceStorage().deleteEntry(hash);
        sync();
        trip.open(null);
        try {
            assertArrayEquals(sound, read(trip.getWorkbook().getManifest().getFileEntry(path)
                    .openInputStream()));
        } finally {
            trip.close(null);
        }
    }

    @Test
    public void aSheetChangedOnBothSidesPutsTheCloudVersionInAConflictedCopy() throws Exception {
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip", "Tickets"); //$NON-NLS-1$ //$NON-NLS-2$
        // The first sync gives the sheet revision 1 on both sides.
        sync();
        String sheetId = trip.getSeawindWorkbook().getSheets().get(0).getId();
        // The other computer uploads "Flights" on top of rev "1", so the cloud moves ahead of the
        // local copy.
        otherClient().uploadSheet(null, id(trip), sheetId, new JSONObject().put("rev", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                new JSONEntity(content("Flights")), null); //$NON-NLS-1$

        trip.open(null);
        // The local side renames its first child, Tickets, to Train before syncing.
        trip.getWorkbook().getSheets().get(0).getRootTopic().getChildren(ITopic.ATTACHED).get(0)
                .setTitleText("Train"); //$NON-NLS-1$
        trip.save(null);
        trip.close(null);
        sync();

        // Two refs: the original and the conflicted copy.
        assertEquals(2, library.getWorkbookRefs().size());
        IWorkbookRef copy = null;
        for (IWorkbookRef ref : library.getWorkbookRefs()) {
            if (ref != trip)
                copy = ref;
        }
        // The local edit stays in Trip, the cloud's version goes to the copy, and both maps end up
        // on the server.
        assertTrue(copy.getName().startsWith("Trip.fnb (conflicted copy "), copy.getName()); //$NON-NLS-1$
        assertEquals(List.of("Train"), childTitles(trip)); //$NON-NLS-1$
        assertEquals(List.of("Flights"), childTitles(copy)); //$NON-NLS-1$
        assertEquals(2, serverTitles().size());
    }

    @Test
    public void saveWizardOffersANewCloudMapOnceTheCloudIsActive() throws Exception {
        ISaveWizard wizard = Cloud.saveWizard();
        SaveOptions options = new SaveOptions("Budget"); //$NON-NLS-1$
        // Priority 75 once the syncer has started, against 25 without it in CloudLibraryTest.
        assertEquals(75, wizard.getPriorityFor(Cloud.saveContext(), options));
        URI uri = wizard.askForTargetURI(Cloud.saveContext(), options);
        assertTrue(URIUtils.isSeawindURI(uri));
        // The returned URI resolves to a new cloud map titled with the suggested name.
        assertEquals("Budget", ((SeawindWorkbookRef) library.createWorkbookRef(uri, null, true)) //$NON-NLS-1$
                .getSeawindWorkbook().getTitle());
    }

    @Test
    public void dashboardShowsTheMapsOfTheCurrentFolder() throws Exception {
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip"); //$NON-NLS-1$
        SeawindWorkbookRef notes = Cloud.importMap(library, "Notes"); //$NON-NLS-1$
        sync();
        final List<String> commands = new ArrayList<String>();
        final ISelectionProvider[] viewer = new ISelectionProvider[1];
        final Map<String, String> state = new HashMap<String, String>();
        CloudDashboardPage page = new CloudDashboardPage();
        // Only the primary account variable is answered; command ids, persisted state and the
        // selection provider are recorded for the assertions, and the other calls do nothing.
        page.setContext(new IDashboardContext() {
            public Object getContextVariable(String name) {
                return "net.fenbevo.ui.primaryAccount".equals(name) ? Cloud.account() : null; //$NON-NLS-1$
            }

            public void registerAvailableCommandId(String commandId) {
                commands.add(commandId);
            }

            public String getPersistedState(String key) {
                return state.get(key);
            }

            public void setPersistedState(String key, String value) {
                state.put(key, value);
            }

            public void setSelectionProvider(ISelectionProvider selectionProvider) {
                viewer[0] = selectionProvider;
            }

            public void registerContextMenu(Control control, String menuId) {
            }

            public IEditorPart openEditor(IEditorInput input, String editorId) {
                return null;
            }
        });
        Shell shell = new Shell(Workbench.window().getShell());
        try {
            shell.setLayout(new FillLayout());
            page.createControl(shell);
            // Sized, opened and given an event loop pass so the page lays out and fills its
            // viewer.
            shell.setSize(800, 600);
            shell.open();
            Workbench.processEvents();
            assertTrue(commands.contains("org.fenbevo.ui.seawind.command.moveTo")); //$NON-NLS-1$
            // Both maps sit in root, the current folder here, so the viewer has a part for each.
            assertNotNull(((IViewer) viewer[0]).findPart(trip));
            assertNotNull(((IViewer) viewer[0]).findPart(notes));
        } finally {
            page.dispose();
            shell.dispose();
        }
    }

    @Test
    public void dashboardOpensWithNoAccountSignedIn() throws Exception {
        CloudDashboardPage page = new CloudDashboardPage();
        page.setContext(Cloud.emptyDashboardContext());
        Shell shell = new Shell(Workbench.window().getShell());
        try {
            page.createControl(shell);
            // The page still creates its control without a signed-in account.
            assertNotNull(page.getControl());
        } finally {
            page.dispose();
            shell.dispose();
        }
    }

    @Test
    public void aDeletedMapLeavesTheCloudAndStaysDeleted() throws Exception {
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip"); //$NON-NLS-1$
        Cloud.importMap(library, "Notes"); //$NON-NLS-1$
        sync();
        // No explicit sync: deleting the map is enough for the server's list to drop it after
        // waiting.
        library.deleteWorkbookRef(trip.getURI());
        awaitSynced();
        assertEquals(List.of("Notes.fnb"), serverTitles()); //$NON-NLS-1$

        // A further sync does not bring the deleted map back from the cloud.
        sync();
        assertNull(Cloud.find(library, "Trip.fnb")); //$NON-NLS-1$
        assertEquals(1, library.getWorkbookRefs().size());
    }

    @Test
    public void aFullCloudKeepsTheMapLocalWithAnError() throws Exception {
        // Writes a user record whose used capacity, 20, exceeds the maximum, 10, before anything
        // is uploaded.
        JSON.writeObject(new JSONObject().put("capacity_max", 10L).put("capacity_used", 20L) //$NON-NLS-1$ //$NON-NLS-2$
                .put("cloud_actived", true), server.getOutputTarget(), Cloud.USER + "/user.json"); //$NON-NLS-1$ //$NON-NLS-2$
        SeawindWorkbookRef trip = Cloud.importMap(library, "Trip"); //$NON-NLS-1$
        sync();

        // The upload fails with this message on the ref, the server gets no map, and the map stays
        // in the library.
        assertEquals("The cloud storage is full.", trip.getSyncError().getMessage()); //$NON-NLS-1$
        assertTrue(serverTitles().isEmpty());
        assertNotNull(Cloud.find(library, "Trip.fnb")); //$NON-NLS-1$
    }

}
