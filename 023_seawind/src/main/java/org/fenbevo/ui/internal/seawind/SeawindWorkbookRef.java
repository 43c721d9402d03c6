/*
 * Wraps one Seawind library workbook as an editor workbook reference. It turns the library's
 * per-sheet content files, stored under a content-hash folder or a revision folder, into an
 * in-memory Workbook, and writes that Workbook back to the same storage. Loading deserializes each
 * sheet's content.json and the optional extensions.json into a Workbook on a per-id temp storage,
 * then attaches the core-event register. Saving serializes every sheet, hashes the output, and
 * moves it into hashs/<hash>/ and regenerates its preview only when that hash differs from the
 * recorded one. Property-change listeners on the library workbook and its sheets turn title,
 * sheet-list, modification-time and revision changes into name events, listener updates,
 * file-changed prompts and sync status, with library structures read and changed under the
 * manager's working-set lock.
 */
package org.fenbevo.ui.internal.seawind;

import static org.fenbevo.core.net.internal.EncodingUtils.format;
import static org.fenbevo.core.util.FileUtils.transfer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IMemento;
import org.json.JSONObject;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.io.PrefixedStorage;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.core.plain.Sheet;
import org.fenbevo.core.plain.Workbook;
import org.fenbevo.core.util.CloneHandler;
import org.fenbevo.gef.ui.editor.IInteractiveMessage;
import org.fenbevo.gef.ui.editor.InteractiveMessage;
import org.fenbevo.seawind.internal.core.ExtensionsDeserializer;
import org.fenbevo.seawind.internal.core.ExtensionsSerializer;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.SElement;
import org.fenbevo.seawind.internal.core.SeawindClient;
import org.fenbevo.seawind.internal.core.SeawindSheet;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.seawind.internal.core.SheetDeserializer;
import org.fenbevo.seawind.internal.core.SheetSerializer;
import org.fenbevo.ui.internal.editor.AbstractWorkbookRef;
import org.fenbevo.ui.internal.editor.IMindMapPreviewGenerator;
import org.fenbevo.ui.internal.editor.MindMapPreviewOptions;
import org.fenbevo.ui.internal.editor.WorkbookRefEncryptable;
import org.fenbevo.ui.mindmap.IWorkbookRef;

/**
 * Identity is the URI alone. The mutable state is the pending flag, the sync status and error, and
 * the per-sheet hashes from the last save.
 */
public class SeawindWorkbookRef extends AbstractWorkbookRef {

    /**
     * Status text used while a sync runs. Any non-null status makes isSyncing() true and adds busy
     * state 2 in setSyncStatus.
     */
    public static String LABEL_SYNCING = SeawindMessages.SeawindWorkbookRef_SyncStatus_Syncing;

    /**
     * Status type codes kept in syncStatusType. The constructor treats only SYNC_STATUS_SYNCED (0)
     * as "no label"; any other code starts the ref with LABEL_SYNCING.
     */
    public static int SYNC_STATUS_UPLOADING = 1;

    public static int SYNC_STATUS_DOWNLOADING = 2;

    public static int SYNC_STATUS_SYNCING = 4;

    public static int SYNC_STATUS_SYNCED = 0;

    private final SeawindLibrary manager;

    private final SeawindWorkbook swWorkbook;

    /**
     * While true, exists() returns false. setPending fires an "exists" change only when this value
     * actually flips.
     */
    private boolean pending;

    /**
     * Library-wide resource storage from the manager. Sheet and extension serializers write into
     * it, and loadResources reads from it when a workbook is loaded.
     */
    private IStorage resourceStorage;

    /**
     * Passes core events from the loaded Workbook to handleWorkbookEvent. It is chained to a
     * Workbook in doLoadWorkbookFromURI and emptied in doUnloadWorkbook.
     */
    private ICoreEventRegister workbookEventHandler;

    /**
     * One shared instance, registered on the library workbook and on every sheet. refreshSheets
     * removes listeners by identity, so it must stay the same object.
     */
    private PropertyChangeListener seawindEventHandler;

    /**
     * Null means not syncing; setSyncStatus keeps busy state 2 in step with it.
     */
    private String syncStatus;

    private int syncStatusType;

    /**
     * The message currently posted for a sync error, kept so setSyncError can take it down before
     * posting a replacement.
     */
    private InteractiveMessage syncError;

    /**
     * Maps sheet id to the hash of the content.json written by the last save. It is cleared at the
     * start of every doSaveWorkbook and refilled for each saved sheet. handleSeawindEvent compares
     * a new revision against it.
     */
    private Map<String, String> contentHashs = new HashMap<String, String>();

    public SeawindWorkbookRef(final SeawindLibrary manager, URI uri, SeawindWorkbook swWorkbook, int syncStatusType,
            boolean pending) {
        super(uri, null);
        // These checks reject null arguments before anything below dereferences manager, uri or
        // swWorkbook without further checks.
        Assert.isLegal(manager != null);
        Assert.isLegal(uri != null);
        Assert.isLegal(swWorkbook != null);
        this.swWorkbook = swWorkbook;
        this.manager = manager;
        this.pending = pending;
        syncError = null;
        syncStatus = null;

        resourceStorage = manager.getSharedResourceStorage();

        // Library-wide listener. On the event type tested below, a ref that is currently syncing
        // takes the manager's global error as its sync error. A ref that is not syncing ignores
        // the event.
        manager.addLibraryListener(new ISeawindLibraryListener() {
            @Override
            public void handleSeawindLibraryEvent(SeawindLibraryEvent event) {
                if (event.getType() == 1048576) {
                    if (isSyncing()) {
                        String globalError = manager.getGlobalSyncError();
                        //Seawind workbook ref is still here and syncing
                        setSyncError(globalError);
                    }
                }
            }
        });

        workbookEventHandler = new CoreEventRegister(new ICoreEventListener() {
            @Override
            public void handleCoreEvent(CoreEvent event) {
                handleWorkbookEvent(event);
            }
        });

        seawindEventHandler = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                handleSeawindEvent(evt);
            }
        };

        // Scratch storage is working/workbooks/<id>/ under the library root, so each workbook id
        // gets its own area. Loading and importing build their Workbook on it.
        setTempStorage(new PrefixedStorage(manager.getRootStorage(),
                "working/" + format("workbooks/%s/", swWorkbook.getId())));

        // Storages are assigned to the workbook and to each sheet before anything reads from them.
        // Listeners are attached here so that later sheet-list changes can be diffed in
        // refreshSheets.
        synchronized (manager.getWorkingSetLock()) {
            swWorkbook.setStorage(
                    SeawindLibrary.newStorageForWorkbook(swWorkbook.getParent().getStorage(), swWorkbook.getId()));
            swWorkbook.getPropertySupport().addPropertyChangeListener(seawindEventHandler);
            for (SeawindSheet swSheet : swWorkbook.getSheets()) {
                swSheet.setStorage(SeawindLibrary.newStorageForSheet(swWorkbook.getStorage(), swSheet.getId()));
                swSheet.getPropertySupport().addPropertyChangeListener(seawindEventHandler);
                updateModificationTime(swSheet);
            }

            // For example, a syncStatusType of 2 gives LABEL_SYNCING and isSyncing() true, while 0
            // gives a null label and an idle ref.
            String statusLabel = syncStatusType == SYNC_STATUS_SYNCED ? null : LABEL_SYNCING;
            setSyncStatus(0, syncStatusType, statusLabel);
            updateModificationTime(swWorkbook);
        }

        //监听文件是否被删除
        addPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(final org.eclipse.jface.util.PropertyChangeEvent event) {
                // Reacts only to this ref's own exists flag going from TRUE to FALSE, which
                // setPending(true) produces on a ref that was not pending.
                if ("exists".equals(event.getProperty()) && event.getSource() == SeawindWorkbookRef.this
                        && event.getOldValue() == Boolean.TRUE && event.getNewValue() == Boolean.FALSE) {
                    boolean forceQuit = false;
                    if (1 == manager.getStatus()) {
                        forceQuit = true;
                    }
                    fileRemoved(SeawindMessages.FileDeletionNotificationDialog_title,
                            SeawindMessages.FileDeletionNotificationDialog_message,
                            new String[] { SeawindMessages.FileDeletionNotificationDialog_SaveAsButton_text,
                                    SeawindMessages.FileDeletionNotificationDialog_DeleteButton_text },
                            forceQuit);
                }
            }
        });

    }

    @Override
    protected WorkbookRefEncryptable createEncryptable() {
        // No encryption support for library workbooks, so the base class gets null.
        return null;
    }

    /**
     * @return the manager
     */
    public SeawindLibrary getManager() {
        return manager;
    }

    @Override
    public String getSaveWizardId() {
        return "org.fenbevo.ui.saveWizards.seawind"; //$NON-NLS-1$
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Asking for SeawindWorkbook returns the backing library workbook; every other type is
        // left to the superclass.
        if (SeawindWorkbook.class.equals(adapter))
            return adapter.cast(swWorkbook);
        return super.getAdapter(adapter);
    }

    public SeawindWorkbook getSeawindWorkbook() {
        return swWorkbook;
    }

    /**
     * Because exists() is !pending, the flag is sampled before and after the change. Going from
     * false to true fires "exists" true→false, which triggers the deletion prompt set up in the
     * constructor. Setting the same value fires nothing.
     */
    public void setPending(boolean pending) {
        boolean oldExists = exists();
        this.pending = pending;
        boolean newExists = exists();
        if (newExists == oldExists)
            return;

        firePropertyChanged("exists", oldExists, newExists); //$NON-NLS-1$
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isSyncing() {
        if (this.syncStatus != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return swWorkbook.getTitle();
    }

    @Override
    public String getDescription() {
        // The library title can be null, for example before one is set, so a localized untitled
        // name fills in.
        String name = getName();
        if (name == null)
            name = SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName;
        return NLS.bind(SeawindMessages.SeawindWorkbookRef_WorkbookDescription_withName, name);
    }

    @Override
    public int hashCode() {
        // Hashing uses only the URI, the same field equals compares, so two refs to one URI act as
        // one key in hash collections.
        return getURI().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof SeawindWorkbookRef))
            return false;
        SeawindWorkbookRef that = (SeawindWorkbookRef) obj;
        // The identity test covers two refs holding the same URI object; otherwise the URIs are
        // compared with URI.equals.
        if (this.getURI() != that.getURI() && (this.getURI() == null || !this.getURI().equals(that.getURI())))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("SeawindWorkbookRef(").append(getURI()).append(")").toString();
    }

    /**
     * Besides the ref's own time, a loaded Workbook is stamped with the same time and the
     * manager's user name. With no Workbook loaded, only the ref's time changes.
     */
    @Override
    protected void setModificationTime(long modificationTime) {
        super.setModificationTime(modificationTime);
        if (getWorkbook() != null) {
            ((Workbook) getWorkbook()).setModificationInfo(modificationTime, getManager().getUserName());
        }
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @Override
    public boolean canImportFrom(IWorkbookRef source) {
        return true;
    }

    @Override
    public boolean exists() {
        return !isPending();
    }

    @Override
    public InputStream getPreviewImageData(String sheetId, MindMapPreviewOptions options) throws IOException {
        // A null id is rejected here, while getThumbnailImageEntryName returns null for it
        // instead.
        if (sheetId == null)
            throw new IllegalArgumentException();
        synchronized (manager.getWorkingSetLock()) {
            SeawindSheet swSheet = swWorkbook.findSheet(sheetId);
            if (swSheet != null) {
                String previewPath = null;
                // A content-hash revision takes priority and gives hashs/<hash>/preview.png.
                // Otherwise a plain revision gives revs/<rev>/preview.png. With neither, no path
                // is built and null is returned.
                String rev = swSheet.getRevAsContentHash();
                if (rev != null) {
                    previewPath = format("hashs/%s/preview.png", rev); //$NON-NLS-1$
                } else {
                    String tag = swSheet.getRev();
                    if (tag != null) {
                        previewPath = format("revs/%s/preview.png", tag);//$NON-NLS-1$
                    }
                }
                if (previewPath != null) {
                    IInputSource is = swSheet.getStorage().getInputSource();
                    // A missing entry yields null rather than an exception. The caller owns any
                    // returned stream and must close it.
                    if (is.hasEntry(previewPath)) {
                        return is.openEntryStream(previewPath);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds the same thumbnail entry path that getThumbnailImageData reads, but without touching
     * storage. Unknown sheets and null ids give null.
     */
    public String getThumbnailImageEntryName(String sheetId, MindMapPreviewOptions options) {
        if (sheetId == null)
            return null;
        synchronized (manager.getWorkingSetLock()) {
            SeawindSheet swSheet = swWorkbook.findSheet(sheetId);
            if (swSheet != null) {
                String thumbnailPath = null;
                String rev = swSheet.getRevAsContentHash();
                if (rev != null) {
                    thumbnailPath = format("hashs/%s/thumbnail.png", rev); //$NON-NLS-1$
                } else {
                    String tag = swSheet.getRev();
                    if (tag != null) {
                        thumbnailPath = format("revs/%s/thumbnail.png", tag);//$NON-NLS-1$
                    }
                }
                return thumbnailPath;
            }
            return null;
        }
    }

    /**
     * Same lookup rules as getPreviewImageData, but for thumbnail.png. Returns null when the
     * sheet, its revision or the entry is missing.
     */
    public InputStream getThumbnailImageData(String sheetId, MindMapPreviewOptions options) throws IOException {
        if (sheetId == null)
            throw new IllegalArgumentException();
        synchronized (manager.getWorkingSetLock()) {
            SeawindSheet swSheet = swWorkbook.findSheet(sheetId);
            if (swSheet != null) {
                String thumbnailPath = null;
                String rev = swSheet.getRevAsContentHash();
                if (rev != null) {
                    thumbnailPath = format("hashs/%s/thumbnail.png", rev); //$NON-NLS-1$
                } else {
                    String tag = swSheet.getRev();
                    if (tag != null) {
                        thumbnailPath = format("revs/%s/thumbnail.png", tag);//$NON-NLS-1$
                    }
                }
                if (thumbnailPath != null) {
                    IInputSource is = swSheet.getStorage().getInputSource();
                    if (is.hasEntry(thumbnailPath)) {
                        return is.openEntryStream(thumbnailPath);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds a new Workbook from the library's sheet files rather than reading the given URI.
     * Sheets are read under the working-set lock so the sheet list cannot change during the load.
     */
    @Override
    protected IWorkbook doLoadWorkbookFromURI(IProgressMonitor monitor, URI uri)
            throws InterruptedException, InvocationTargetException {
        try {
            synchronized (manager.getWorkingSetLock()) {
                List<SeawindSheet> swSheets = swWorkbook.getSheets();
                Workbook workbook = new Workbook(getTempStorage(), "3.0", !swSheets.isEmpty(), //$NON-NLS-1$
                        "resources/"); //$NON-NLS-1$
                SheetDeserializer deserializer = new SheetDeserializer(workbook);
                for (SeawindSheet swSheet : swSheets) {
                    // Each Sheet keeps the library sheet's id, which doSaveWorkbook later uses
                    // with findSheet to match editor sheets back to library sheets.
                    Sheet sheet = new Sheet(workbook, swSheet.getId(), true);
                    sheet.setTitleText(swSheet.getTitle());

                    IInputSource source = swSheet.getStorage().getInputSource();
                    String contentPath = null;
                    String rev = swSheet.getRevAsContentHash();
                    if (rev != null) {
                        contentPath = format("hashs/%s/content.json", rev); //$NON-NLS-1$
                    } else {
                        // Without a content hash, the sheet falls back to its plain revision
                        // folder.
                        contentPath = format("revs/%s/content.json", swSheet.getRev()); //$NON-NLS-1$
                    }

                    JSONObject object = JSON.readObject(source, contentPath);
                    deserializer.deserialize(sheet, object);

                    // Sheets are added in library order, so sheet index i in the Workbook
                    // corresponds to library sheet i.
                    workbook.addSheet(sheet);
                }

                IWorkbookExtensionManager wbExtManager = (IWorkbookExtensionManager) workbook
                        .getAdapter(IWorkbookExtensionManager.class);
                IInputSource source = swWorkbook.getStorage().getInputSource();
                String contentPath = null;
                // Extensions are optional. With neither a hash nor a revision, nothing is read and
                // the extension manager keeps whatever the new Workbook started with.
                String rev = swWorkbook.getExtensionsRevAsContentHash();
                if (rev != null) {
                    contentPath = format("hashs/%s/extensions.json", rev); //$NON-NLS-1$
                } else if (swWorkbook.getExtensionsRev() != null) {
                    contentPath = format("revs/%s/extensions.json", swWorkbook.getExtensionsRev()); //$NON-NLS-1$
                }
                if (contentPath != null) {
                    JSONObject object = JSON.readObject(source, contentPath);
                    ExtensionsDeserializer extensionsDeserializer = new ExtensionsDeserializer();
                    extensionsDeserializer.deserialize(wbExtManager, object);
                }

                deserializer.loadResources(resourceStorage);
                // The Workbook carries the ref's current modification time and the manager's user
                // name from the start.
                workbook.setModificationInfo(getModificationTime(), getManager().getUserName());

                ICoreEventSupport workbookEventSupport = (ICoreEventSupport) workbook
                        .getAdapter(ICoreEventSupport.class);
                Assert.isNotNull(workbookEventSupport);
                // The register is chained to this Workbook's event support and listens for
                // sheetAdd and titleText. doUnloadWorkbook removes these registrations again.
                workbookEventHandler.setNextSupport(workbookEventSupport);
                workbookEventHandler.register("sheetAdd"); //$NON-NLS-1$
                workbookEventHandler.register("titleText"); //$NON-NLS-1$

                return workbook;
            }
        } catch (IOException e) {
            // I/O failures during reading or deserializing reach the caller wrapped in
            // InvocationTargetException.
            throw new InvocationTargetException(e);
        }
    }

    @Override
    protected void doUnloadWorkbook(IProgressMonitor monitor, IWorkbook workbook)
            throws InterruptedException, InvocationTargetException {
        // Registrations are dropped before the superclass unloads, so the discarded Workbook's
        // events no longer reach this ref.
        workbookEventHandler.unregisterAll();
        super.doUnloadWorkbook(monitor, workbook);
    }

    @Override
    protected void doImportFrom(IProgressMonitor monitor, IWorkbookRef source)
            throws InterruptedException, InvocationTargetException {
        // The 100 progress ticks split into 40 for cloning the source and 60 for saving it into
        // the library.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        IWorkbook sourceWorkbook = source.getWorkbook();
        Assert.isTrue(sourceWorkbook != null);
        URI targetURI = this.getURI();
        Assert.isTrue(targetURI != null);
        IStorage tempStorage = getTempStorage();
        // Temp storage is emptied before the clone and again in the outer finally, so the clone
        // starts clean and no scratch files remain even when a step fails.
        tempStorage.clear();

        if (monitor.isCanceled())
            throw new InterruptedException();

        try {
            IWorkbook tempWorkbook;
            tempWorkbook = doCloneWorkbookFrom(subMonitor.newChild(40), sourceWorkbook, tempStorage);
            Assert.isNotNull(tempWorkbook);

            // The clone is installed as this ref's Workbook only while saving, so preview
            // generation sees it. The finally block resets it to null even if saving throws.
            setWorkbook(tempWorkbook);
            try {
                doSaveWorkbook(subMonitor.newChild(60), tempWorkbook);
                long modificationTime = source.getModificationTime();
                // The source's time is applied only when positive; otherwise the current time set
                // by doSaveWorkbook stays.
                if (modificationTime > 0) {
                    swWorkbook.setModificationTime(modificationTime);
                }
                manager.postSaveWorkbookRef(this);
            } finally {
                setWorkbook(null);
            }

            List<ISheet> sourceSheets;
            List<SeawindSheet> targetSheets;
            synchronized (manager.getWorkingSetLock()) {
                sourceSheets = sourceWorkbook.getSheets();
                targetSheets = swWorkbook.getSheets();
            }
            // doSaveWorkbook moves each library sheet to its editor index and removes unmatched
            // ones, so the lists line up one to one. The assertion checks that before pairing
            // sheets by index.
            Assert.isTrue(sourceSheets.size() == targetSheets.size());
            for (int i = 0; i < sourceSheets.size(); i++) {
                ISheet sourceSheet = sourceSheets.get(i);
                SeawindSheet targetSheet = targetSheets.get(i);
                String contentPath = null;
                String path = null;
                String rev = targetSheet.getRevAsContentHash();
                if (rev != null) {
                    path = format("hashs/%s/thumbnail.png", rev); //$NON-NLS-1$
                } else {
                    String tag = targetSheet.getRev();
                    if (tag != null) {
                        path = format("revs/%s/thumbnail.png", tag);//$NON-NLS-1$
                    }
                }
                contentPath = path;
                if (contentPath != null) {
                    try {
                        InputStream is = null;
                        // Only another Seawind ref has stored thumbnails to copy. For any other
                        // source, is stays null and a thumbnail is generated instead.
                        if (source instanceof SeawindWorkbookRef)
                            is = ((SeawindWorkbookRef) source).getThumbnailImageData(sourceSheet.getId(), null);
                        if (is != null) {
                            try {
                                OutputStream os = targetSheet.getStorage().getOutputTarget()
                                        .openEntryStream(contentPath);
                                try {
                                    transfer(is, os, false);
                                } finally {
                                    os.close();
                                }
                            } finally {
                                is.close();
                            }
                        } else {
                            saveThumbnailImageToPath(sourceSheet, targetSheet.getStorage(), contentPath);
                        }
                    } catch (IOException e) {
                        // A failure to copy or generate an image is logged for that sheet and does
                        // not stop the import.
                        SeawindUIPlugin.log(e, "Failed to copy thumbnial image"); //$NON-NLS-1$
                    }
                }
                contentPath = null;
                path = null;
                rev = targetSheet.getRevAsContentHash();
                if (rev != null) {
                    path = format("hashs/%s/preview.png", rev); //$NON-NLS-1$
                } else {
                    String tag = targetSheet.getRev();
                    if (tag != null) {
                        path = format("revs/%s/preview.png", tag);//$NON-NLS-1$
                    }
                }
                contentPath = path;
                if (contentPath != null) {
                    try {
                        // Any source ref type can supply stored preview data. When it returns
                        // null, the preview is generated from the source sheet.
                        InputStream is = source.getPreviewImageData(sourceSheet.getId(), null);
                        if (is != null) {
                            try {
                                OutputStream os = targetSheet.getStorage().getOutputTarget()
                                        .openEntryStream(contentPath);
                                try {
                                    transfer(is, os, false);
                                } finally {
                                    os.close();
                                }
                            } finally {
                                is.close();
                            }
                        } else {
                            savePreviewImageToPath(sourceSheet, targetSheet.getStorage(), contentPath);
                        }
                    } catch (IOException e) {
                        SeawindUIPlugin.log(e, "Failed to copy preview image"); //$NON-NLS-1$
                    }
                }
            }

        } finally {
            tempStorage.clear();
        }
    }

    @Override
    protected void doSaveWorkbookToURI(IProgressMonitor monitor, IWorkbook workbook, URI uri)
            throws InterruptedException, InvocationTargetException {
        doSaveWorkbook(monitor, workbook);
        manager.postSaveWorkbookRef(this);
    }

    /**
     * Writes every editor sheet into the library and keeps only changed content. For example, if a
     * sheet now serializes to hash abc while the recorded hash is xyz, content.json and its hash
     * file are renamed under hashs/abc/, abc becomes the sheet's content hash, and the sheet is
     * queued for a preview. If the two hashes match, nothing is renamed and the root content.json
     * is simply rewritten on the next save.
     */
    private void doSaveWorkbook(IProgressMonitor monitor, IWorkbook workbook)
            throws InterruptedException, InvocationTargetException {
        try {

            List<Map<String, Object>> needGenPreviewImageSheets = new ArrayList<Map<String, Object>>();

            contentHashs.clear();

            synchronized (manager.getWorkingSetLock()) {
                // This list starts with every library sheet. Each matched sheet is taken out, and
                // those left after the loop no longer exist in the editor and are removed.
                List<SeawindSheet> swSheetsToRemove = new ArrayList<SeawindSheet>(swWorkbook.getSheets());
                ListIterator<ISheet> it = workbook.getSheets().listIterator();
                while (it.hasNext()) {
                    int index = it.nextIndex();
                    ISheet sheet = it.next();
                    SeawindSheet swSheet = swWorkbook.findSheet(sheet.getId());
                    if (swSheet == null) {
                        swSheet = new SeawindSheet(sheet.getId());
                        swSheet.setStorage(SeawindLibrary.newStorageForSheet(swWorkbook.getStorage(), swSheet.getId()));
                        swWorkbook.addSheet(swSheet);
                    } else {
                        swSheetsToRemove.remove(swSheet);
                    }
                    // Moving the sheet to its editor index keeps the library order equal to the
                    // editor order, which doImportFrom relies on.
                    swWorkbook.moveSheet(swSheet, index);
                    swSheet.setTitle(sheet.getTitleText());

                    //save content.json
                    IStorage tStorage = swSheet.getStorage();
                    JSONObject object = new SheetSerializer(sheet, resourceStorage).serialize();
                    String tContentPath = "content.json";
                    // toHashPath gives the companion entry for content.json, which is renamed
                    // together with it on a change.
                    String tHashContentPath = SeawindClient.toHashPath(tContentPath);
                    SeawindClient.writeEntityTo(new JSONEntity(object), tStorage.getOutputTarget(), tContentPath);
                    String tContentHash = SeawindClient.getFileHash(tStorage.getInputSource(), tContentPath);

                    String contentPath = format("hashs/%s/content.json", tContentHash);
                    String hashContentPath = SeawindClient.toHashPath(contentPath);

                    // Recorded whether or not the content changed, so a later revision event can
                    // be compared with what this save produced.
                    contentHashs.put(swSheet.getId(), tContentHash);

                    //Check content.json file change.
                    String contentHash = swSheet.getRevAsContentHash();
                    // Sheets without a content-hash revision are compared by hashing their current
                    // revs/<rev>/content.json.
                    if (contentHash == null) {
                        contentHash = SeawindClient.getFileHash(tStorage.getInputSource(),
                                format("revs/%s/content.json", swSheet.getRev()));
                    }

                    if (!tContentHash.equals(contentHash)) {
                        tStorage.renameEntry(tContentPath, contentPath);
                        tStorage.renameEntry(tHashContentPath, hashContentPath);
                        Map<String, Object> sheets = new HashMap<String, Object>();
                        sheets.put("sheet", sheet);
                        sheets.put("swSheet", swSheet);
                        needGenPreviewImageSheets.add(sheets);
                        swSheet.setRevAsContentHash(tContentHash);
                    }
                }
                for (SeawindSheet swSheet : swSheetsToRemove) {
                    swWorkbook.removeSheet(swSheet);
                }
            }

            // Previews are generated after the lock is released, and only for sheets whose content
            // changed. Each goes to hashs/<hash>/preview.png next to its new content.
            for (Map<String, Object> sheets : needGenPreviewImageSheets) {
                SeawindSheet swSheet = (SeawindSheet) sheets.get("swSheet");
                ISheet sheet = (ISheet) sheets.get("sheet");
                String contentHash = swSheet.getRevAsContentHash();
                Assert.isNotNull(contentHash);
                String previewImagePath = format("hashs/%s/preview.png", contentHash);
                savePreviewImageToPath(sheet, swSheet.getStorage(), previewImagePath);
            }

            IWorkbookExtensionManager wbExtManager = (IWorkbookExtensionManager) workbook
                    .getAdapter(IWorkbookExtensionManager.class);
            // extensions.json is written only when at least one extension exists. With none, the
            // recorded extensions revision is left as it was.
            if (wbExtManager != null && wbExtManager.getExtensions().size() > 0) {
                //save extensions.json
                IStorage tStorage = swWorkbook.getStorage();
                JSONObject object2 = new ExtensionsSerializer(wbExtManager, resourceStorage).serialize();
                String tContentPath = "extensions.json";
                String tHashContentPath = SeawindClient.toHashPath(tContentPath);
                SeawindClient.writeEntityTo(new JSONEntity(object2), tStorage.getOutputTarget(), tContentPath);
                String tContentHash = SeawindClient.getFileHash(tStorage.getInputSource(), tContentPath);

                String contentPath = format("hashs/%s/extensions.json", tContentHash);
                String hashContentPath = SeawindClient.toHashPath(contentPath);

                //Check extensions.json file change.
                String contentHash = swWorkbook.getExtensionsRevAsContentHash();
                if (contentHash == null) {
                    contentHash = SeawindClient.getFileHash(tStorage.getInputSource(),
                            format("revs/%s/extensions.json", swWorkbook.getExtensionsRev()));
                }

                if (!tContentHash.equals(contentHash)) {
                    tStorage.renameEntry(tContentPath, contentPath);
                    tStorage.renameEntry(tHashContentPath, hashContentPath);

                    swWorkbook.setExtensionsRevAsContentHash(tContentHash);
                }
            }

            // The library workbook and this ref get the same timestamp. setModificationTime also
            // stamps any loaded Workbook.
            long newModified = System.currentTimeMillis();
            swWorkbook.setModificationTime(newModified);
            setModificationTime(newModified);
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * When no preview generator is found, nothing is written, and later preview lookups for that
     * path return null.
     */
    private void savePreviewImageToPath(ISheet sheet, IStorage tStorage, String contentPath) throws IOException {
        IMindMapPreviewGenerator generator = findPreviewGenerator();
        if (generator != null) {
            OutputStream os = tStorage.getOutputTarget().openEntryStream(contentPath);
            try {
                generator.generateMindMapPreview(this, sheet, os, null);
            } finally {
                os.close();
            }
        }
    }

    /**
     * Renders through the preview generator into the given thumbnail entry. If no generator is
     * found, nothing is written.
     */
    private void saveThumbnailImageToPath(ISheet sheet, IStorage tStorage, String contentPath) throws IOException {
        IMindMapPreviewGenerator generator = findPreviewGenerator();
        if (generator != null) {
            OutputStream os = tStorage.getOutputTarget().openEntryStream(contentPath);
            try {
                generator.generateMindMapPreview(this, sheet, os, null);
            } finally {
                os.close();
            }
        }
    }

    /**
     * Copies all contents of the source into a new Workbook on this ref's temp storage. I/O errors
     * are wrapped in InvocationTargetException.
     */
    private IWorkbook doCloneWorkbookFrom(IProgressMonitor monitor, IWorkbook sourceWb, IStorage tempStorage)
            throws InterruptedException, InvocationTargetException {
        try {
            Workbook wb = new Workbook(getTempStorage(), "3.0", true, "resources/"); //$NON-NLS-1$ //$NON-NLS-2$
            new CloneHandler().withWorkbooks(sourceWb, wb).copyWorkbookContents();
            return wb;
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * No-op: this ref saves straight into library storage in doSaveWorkbookToURI, so nothing is
     * staged in temp storage.
     */
    @Override
    protected void doSaveWorkbookToTempStorage(IProgressMonitor monitor, IWorkbook workbook)
            throws InterruptedException, InvocationTargetException {
    }

    @Override
    protected void saveStateForTempStorage(IMemento memento, IWorkbook workbook) {
    }

    /**
     * Receives property changes from the library workbook and from its sheets, and acts on them
     * according to the property name.
     */
    private void handleSeawindEvent(PropertyChangeEvent event) {
        Object source = event.getSource();
        String property = event.getPropertyName();
        if ("title".equals(property)) { //$NON-NLS-1$
            // Only the library workbook's title maps to this ref's "name" property; sheet title
            // changes are ignored here.
            if (source instanceof SeawindWorkbook)
                firePropertyChanged("name", event.getOldValue(), event.getNewValue()); //$NON-NLS-1$
        } else if ("sheets".equals(property)) { //$NON-NLS-1$
            // The listeners follow the new sheet list first. Then the user is asked whether to
            // update, on every sheet-list change.
            refreshSheets((SeawindWorkbook) event.getSource(), (List<?>) event.getOldValue(),
                    (List<?>) event.getNewValue());

            // 远程sheet 和 本地不一致，提示用户是否更新
            fileChanged(SeawindMessages.FileModificationNotificationDialog_title,
                    SeawindMessages.FileModificationNotificationDialog_message,
                    new String[] { SeawindMessages.FileModificationNotificationDialog_UpdateButton_text,
                            SeawindMessages.FileModificationNotificationDialog_CancelButton_text });
        } else if ("modificationTime".equals(property)) { //$NON-NLS-1$
            // updateModificationTime only acts when the source is the workbook, so sheet time
            // changes leave the ref's time as it is.
            updateModificationTime((SElement<?>) event.getSource());
        } else if ("rev".equals(property)) { //$NON-NLS-1$
            /*
             * 1.show progress bar
             * 2.compare newest content.json and local content.json
             * 3.if changed notify
             */
            if (!isSyncing()) {
                // When idle, the status passes through syncing and the finally block sets it back
                // to synced, so listeners see a sync cycle for the new revision.
                try {
                    setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_SYNCING, SeawindWorkbookRef.LABEL_SYNCING);
                } finally {
                    setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_SYNCED, null);
                }
            }

            if (!(event.getSource() instanceof SeawindSheet)) {
                return;
            }

            String newRev = (String) event.getNewValue();
            SeawindSheet swSheet = (SeawindSheet) event.getSource();
            // Revisions with the __HASH__ prefix are skipped. For other revisions, the revision's
            // content.json is hashed and compared with the hash from the last save. The user is
            // prompted when nothing was saved yet (the map is empty), when this sheet was not in
            // the last save, or when the hashes differ. For example, a saved abc against a new
            // revision hashing to abc gives no prompt.
            if (newRev != null && !newRev.startsWith("__HASH__")) {
                final String contentHash = contentHashs.get(swSheet.getId());
                final String newContentHash = getContentHash(swSheet, newRev);
                if (contentHashs.size() == 0 || contentHash == null || !contentHash.equals(newContentHash)) {
                    fileChanged(SeawindMessages.FileModificationNotificationDialog_title,
                            SeawindMessages.FileModificationNotificationDialog_message,
                            new String[] { SeawindMessages.FileModificationNotificationDialog_UpdateButton_text,
                                    SeawindMessages.FileModificationNotificationDialog_CancelButton_text });
                }
            }
        }
    }


    /**
     * Hashes revs/<rev>/content.json in the sheet's storage. If hashing fails, the error is
     * printed and null is returned, which the caller treats as a change.
     */
    private String getContentHash(SeawindSheet swSheet, String newRev) {
        String mHash = null;
        IStorage sourceStorage = swSheet.getStorage();
        try {
            mHash = SeawindClient.getFileHash(sourceStorage.getInputSource(),
                    format("revs/%s/content.json", newRev));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mHash;
    }

    private void updateModificationTime(SElement<?> swObject) {
        long newTime = swObject.getModificationTime();
        if (swObject instanceof SeawindWorkbook) {
            setModificationTime(newTime);
        }
    }

    /**
     * Keeps exactly one listener per current sheet. For example, with old [A,B] and new [B,C], B
     * is found and kept, C gets a listener, and A is left over and loses its listener.
     */
    private void refreshSheets(SeawindWorkbook swWorkbook, List<?> oldValue, List<?> newValue) {
        List<Object> swSheetsToListen = new ArrayList<Object>(oldValue);
        for (Object swSheet : newValue) {
            if (!swSheetsToListen.remove(swSheet))
                ((SeawindSheet) swSheet).getPropertySupport().addPropertyChangeListener(seawindEventHandler);
        }
        for (Object swSheet : swSheetsToListen) {
            ((SeawindSheet) swSheet).getPropertySupport().removePropertyChangeListener(seawindEventHandler);
        }
    }

    private void handleWorkbookEvent(CoreEvent event) {
    }

    /**
     * Replaces any posted error message with one for the new text. Passing null only clears the
     * current one.
     */
    public void setSyncError(String syncError) {
        if (this.syncError != null) {
            removeMessage(this.syncError);
            this.syncError = null;
        }
        if (syncError != null) {
            // 2 is the error message type
            this.syncError = new InteractiveMessage(2, syncError);
            addMessage(this.syncError);
        }
    }

    public IInteractiveMessage getSyncError() {
        return this.syncError;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public int getSyncStatusType() {
        return syncStatusType;
    }

    /**
     * Records the type first, then updates the text, busy state and progress through the
     * two-argument form.
     */
    public void setSyncStatus(int progress, int statusType, String status) {
        this.syncStatusType = statusType;
        this.setSyncStatus(progress, status);
    }

    public void setSyncStatus(int progress, String status) {
        String oldStatus = this.syncStatus;
        // A null-safe comparison: null to null and equal strings count as unchanged.
        boolean changed = !(status == oldStatus || (status != null && status.equals(oldStatus)));
        this.syncStatus = status;
        // state 2 marks the workbook as busy
        if (this.syncStatus != null) {
            addState(2);
        } else {
            removeState(2);
        }

        int oldProgress = this.getProgress();
        // When the status text changed and the progress value differs, progress first moves to
        // old+1 and then to the requested value. For example, old 0 and new 50 sets 1, then 50;
        // with new 0, only 0 is set.
        if (changed && progress != oldProgress) {
            setProgress(oldProgress + 1);
        }
        setProgress(progress);
    }

}
