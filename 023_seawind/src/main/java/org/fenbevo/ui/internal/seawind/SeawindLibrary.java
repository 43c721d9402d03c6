/*
 * Keeps one user's local library: its account data in info.json, its workbook list in
 * repo/workbooks.json and its folder tree in repo/folders/folders.json, all under one root
 * storage. Each caller change follows the same path. It edits the in-memory working set or folder
 * manager under that object's lock, writes both files through internalSync, and then asks the
 * attached syncer to sync. New workbooks first go into a separate pending working set and move to
 * the main set once postSaveWorkbookRef runs. Workbook refs are created lazily, cached in a pool
 * keyed by URI, and their property changes are forwarded to library listeners as events.
 */
package org.fenbevo.ui.internal.seawind;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IMemento;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.io.PrefixedStorage;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.seawind.internal.core.SeawindWorkingSet;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public final class SeawindLibrary {

    /**
     * Values held in status; waitForConnection throws on UNACTIVATED or FATAL_ERROR and keeps
     * polling on UNAUTHORIZED or CONNECTING.
     */
    public static final int UNAUTHORIZED = 1;
    public static final int CONNECTING = 2;
    public static final int UNACTIVATED = 3;
    public static final int FATAL_ERROR = 4;

    /**
     * Connected states; isSyncing counts SYNCING together with CONNECTING, while SYNCED ends
     * waitForConnection.
     */
    public static final int SYNCING = 10;
    public static final int SYNCED = 11;

    private final IStorage rootStorage;

    /**
     * Parsed contents of info.json, read and written only inside methods synchronized on this
     * object and saved whole after each change.
     */
    private JSONObject info;

    private SeawindWorkingSet workingSet;

    /**
     * Receives workbooks made by addNewWorkbook until postSaveWorkbookRef moves them into
     * workingSet; it shares workingSet's storage and file path.
     */
    private SeawindWorkingSet pendingWorkingSet;

    /**
     * Guards workingSet, pendingWorkingSet and most pool updates; seawindFolderLock separately
     * guards the folder manager.
     */
    private final Object workingSetLock;

    /**
     * Cache of refs keyed by the URI built by URIUtils.toWorkbookRefURI from a workbook id, filled
     * by loadWorkbookRef.
     */
    private Map<URI, SeawindWorkbookRef> workbookRefPool;

    /**
     * Attached to every ref that loadWorkbookRef creates and removed again when refreshWorkbooks
     * drops that workbook.
     */
    private IPropertyChangeListener workbookRefObserver;

    private ListenerList<ISeawindLibraryListener> listenerManager;

    private ISeawindSyncer syncer;

    /**
     * Starts as SYNCED or CONNECTING in the constructor and later changes only through setStatus.
     */
    private int status;

    private String globalSyncError;

    private SeawindFolderManager seawindFolderManager;

    private Object seawindFolderLock;

    private SyncConstraint syncConstraint;

    /**
     * Reads all three JSON files, so info must be loaded before status is computed, because
     * isActive reads it.
     */
    SeawindLibrary(IStorage rootStorage) {
        this.rootStorage = rootStorage;
        this.workingSetLock = new Object();
        this.listenerManager = new ListenerList<ISeawindLibraryListener>();
        this.workbookRefPool = new HashMap<URI, SeawindWorkbookRef>();

        // Turns each ref's JFace property event into a call with the ref and its old and new
        // values.
        this.workbookRefObserver = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                handleWorkbookRefPropertyChange(
                        (SeawindWorkbookRef) event.getSource(),
                        event.getProperty(), event.getOldValue(),
                        event.getNewValue());
            }
        };

        this.syncer = null;
        this.globalSyncError = null;
        /*
         * Processing info.json:
         */
        this.info = readJSONFrom(rootStorage, "info.json", //$NON-NLS-1$
                "Failed to load seawind library info"); //$NON-NLS-1$

        /*
         * Process workbooks.json: Please create one if it does not exist!
         */
        this.pendingWorkingSet = new SeawindWorkingSet(new JSONObject());

        IStorage workingSetStorage = new PrefixedStorage(rootStorage, "repo/"); //$NON-NLS-1$
        // Example: if active is true in info.json and repo/workbooks.json exists, status starts as
        // SYNCED (11); if either is false, it starts as CONNECTING (2).
        this.status = isActive()
                && workingSetStorage.getInputSource().hasEntry("workbooks.json") //$NON-NLS-1$
                        ? SYNCED : CONNECTING;

        // A read error only logs and yields an empty object, so the library still builds with an
        // empty workbook list.
        JSONObject workingSetObject = readJSONFrom(workingSetStorage,
                "workbooks.json", "Failed to load working set object from: " + rootStorage + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + "workbooks.json"); //$NON-NLS-1$
        workingSet = new SeawindWorkingSet(workingSetObject);

        workingSet.setDebugName("local working set"); //$NON-NLS-1$
        workingSet.setStorage(workingSetStorage);
        workingSet.setPath("workbooks.json"); //$NON-NLS-1$

        // Any "workbooks" property change on the main set reaches refreshWorkbooks, which creates
        // refs and fires add and remove events.
        workingSet.getPropertySupport().addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(
                            java.beans.PropertyChangeEvent evt) {
                        handleSeawindEvent(evt.getSource(),
                                evt.getPropertyName(), evt.getOldValue(),
                                evt.getNewValue());
                    }
                });

        pendingWorkingSet.setDebugName("pending working set"); //$NON-NLS-1$
        pendingWorkingSet.setStorage(workingSet.getStorage());
        pendingWorkingSet.setPath("workbooks.json"); //$NON-NLS-1$
        
        // The folder file lives one level deeper than workbooks.json, under repo/folders/.
        IStorage folderStorage = new PrefixedStorage(workingSetStorage, "folders/"); //$NON-NLS-1$
        JSONObject foldersObject = readJSONFrom(folderStorage,
                "folders.json", "Failed to load folders object from: " + folderStorage + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + "folders.json"); //$NON-NLS-1$
        
        // init receives the already loaded working set; the storage and path set below are where
        // saveFolderManager writes.
        seawindFolderManager = new SeawindFolderManager(foldersObject);
        seawindFolderManager.init(workingSet);
        seawindFolderManager.setStorage(folderStorage);
        seawindFolderManager.setPath("folders.json"); //$NON-NLS-1$
        
        seawindFolderLock = new Object();
        // Shares the repo/ storage with the working set; loadWorkbookRef asks it for each
        // workbook's sync state.
        syncConstraint = new SyncConstraint(workingSetStorage);
    }

    /**
     * Returns the parsed object, or logs errorWhenFailed and returns an empty JSONObject when
     * reading throws IOException.
     */
    private static JSONObject readJSONFrom(IStorage source, String fileName,
            String errorWhenFailed) {
        try {
            return JSON.readOrCreateObject(source.getInputSource(), fileName);
        } catch (IOException e) {
            SeawindUIPlugin.log(e, errorWhenFailed);
        }
        return new JSONObject();
    }

    public IStorage getRootStorage() {
        return rootStorage;
    }

    public SyncConstraint getSyncConstraint() {
        return syncConstraint;
    }

    public Object getWorkingSetLock() {
        return workingSetLock;
    }
    
    public Object getSeawindFolderLock() {
        return seawindFolderLock;
    }
    
    public SeawindWorkingSet getWorkingSet() {
        return workingSet;
    }
    
    public SeawindFolderManager getSeawindFolderManager() {
        return seawindFolderManager;
    }

    /**
     * Returns null when info.json has no user_name.
     */
    public synchronized String getUserName() {
        return info.optString("user_name", null); //$NON-NLS-1$
    }

    /**
     * A null name removes the key instead of storing null, and info.json is rewritten either way.
     */
    public synchronized void setUserName(String userName) {
        if (userName == null) {
            if (info.has("user_name")) { //$NON-NLS-1$
                info.remove("user_name"); //$NON-NLS-1$
            }
        } else {
            info.put("user_name", userName); //$NON-NLS-1$
        }
        saveInfo();
    }

    /**
     * Returns 0 when the key is missing.
     */
    public synchronized long getCapacity() {
        return info.optLong("capacity_max", 0); //$NON-NLS-1$
    }

    public synchronized long getCapacityUsed() {
        return info.optLong("capacity_used", 0); //$NON-NLS-1$
    }

    /**
     * Both values are written and then saved in a single write of info.json.
     */
    public synchronized void setCapacities(long max, long used) {
        info.put("capacity_max", max); //$NON-NLS-1$
        info.put("capacity_used", used); //$NON-NLS-1$
        saveInfo();
    }

    /**
     * Only the hash's presence as a key counts; the recorded time is not checked.
     */
    public synchronized boolean isResourceUploaded(String hash) {
        JSONObject resourceMap = info.optJSONObject("synced_resources"); //$NON-NLS-1$
        if (resourceMap != null && resourceMap.has(hash)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the synced_resources map on first use and records the current time for the hash.
     */
    public synchronized void setResourceUploaded(String hash) {
        JSONObject resourceMap = info.optJSONObject("synced_resources"); //$NON-NLS-1$
        if (resourceMap == null) {
            resourceMap = new JSONObject();
            info.put("synced_resources", resourceMap); //$NON-NLS-1$
        }
        // A hash already recorded returns before saveInfo, so repeated calls do not rewrite the
        // file.
        if (resourceMap.has(hash))
            return;
        resourceMap.put(hash,
                new JSONObject().put("time", System.currentTimeMillis())); //$NON-NLS-1$
        saveInfo();
    }

    public synchronized void setActive(boolean active) {
        info.put("active", active); //$NON-NLS-1$
        saveInfo();
    }

    public synchronized boolean isActive() {
        return info.optBoolean("active", false); //$NON-NLS-1$
    }

    /**
     * Writes the whole info object as UTF-8 to info.json; an IOException is only printed, so
     * setters never fail on a write error.
     */
    private synchronized void saveInfo() {
        try {
            // It needs lock.
            OutputStream out = rootStorage.getOutputTarget()
                    .openEntryStream("info.json"); //$NON-NLS-1$
            try {
                Writer writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
                try {
                    this.info.write(writer);
                } finally {
                    writer.close();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists only workbooks in the main working set, not pending ones, and creates any ref that is
     * not pooled yet.
     */
    public Collection<IWorkbookRef> getWorkbookRefs() {
        synchronized (workingSetLock) {
            List<IWorkbookRef> workbookRefs = new ArrayList<IWorkbookRef>();
            List<SeawindWorkbook> swWorkbooks = workingSet.getWorkbooks();
            for (SeawindWorkbook swWorkbook : swWorkbooks) {
                workbookRefs.add(getWorkbookRef(swWorkbook));
            }
            return workbookRefs;
        }
    }

    /**
     * It also puts the pending workbook!
     * 
     * @param uri
     * @param state
     * @param inRoot 
     * @return
     */
    public IWorkbookRef createWorkbookRef(URI uri, IMemento state, boolean inRoot) {
        // Three steps: return a pooled ref, or a ref for a workbook already in the working set, or
        // else add a new pending workbook and return the ref it created.
        SeawindWorkbookRef workbookRef;
        synchronized (workingSetLock) {
            workbookRef = workbookRefPool.get(uri);
        }
        if (workbookRef != null)
            return workbookRef;

        // Assert.isLegal throws IllegalArgumentException when the URI carries no workbook id.
        String workbookId = URIUtils.getWorkbookIdFromURI(uri);
        Assert.isLegal(workbookId != null);

        synchronized (workingSetLock) {
            SeawindWorkbook swWorkbook = workingSet.findWorkbook(workbookId);
            if (swWorkbook != null)
                return getWorkbookRef(swWorkbook);

            // Runs with workingSetLock held, so the lock in addNewWorkbook is re-entered, and
            // seawindFolderLock is taken inside it in this path.
            addNewWorkbook(workbookId, null, inRoot);
        }// release workingSetLocked

        // addNewWorkbook put the ref into the pool through getWorkbookRef, so this lookup returns
        // it.
        synchronized (workingSetLock) {
            return workbookRefPool.get(uri);
        }
    }
    
    /**
     * A random UUID string, used as both the workbook id and the basis of its ref URI.
     */
    public static String createUniqueWorkbookId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The workbook starts in the pending set with the given title and is filed in the root folder
     * or the current folder.
     */
    public URI createNewWorkbookRefURI(String workbookName, boolean inRoot) {
        String workbookId = createUniqueWorkbookId();
        addNewWorkbook(workbookId, workbookName, inRoot);

        return URIUtils.toWorkbookRefURI(workbookId);
    }

    /**
     * Removes the file entry from the folder tree, then the workbook from the working set and the
     * pool, and then saves and syncs.
     */
    public void deleteWorkbookRef(URI uri) {
        String workbookId = URIUtils.getWorkbookIdFromURI(uri);
        Assert.isLegal(workbookId != null);

        synchronized (seawindFolderLock){
            // delete workbook from seawind folder manager
            final SeawindFile seawindFile = seawindFolderManager.getSeawindFile(workbookId);
            if(seawindFile != null) {
                seawindFolderManager.removeFile(seawindFile);
            }
            
        }
        // Throws IllegalArgumentException when the id is not in the main working set, for example
        // for a workbook that is still pending.
        synchronized (workingSetLock) {
            SeawindWorkbook swWorkbook = workingSet.findWorkbook(workbookId);
            Assert.isLegal(swWorkbook != null);
            
            // Remove workbook from working set
            workingSet.removeWorkbook(swWorkbook);
            // Remove workbook from pool
            workbookRefPool.remove(uri);
        }
        
        // Send Request & Save seawind folder manager file
        
        internalSync();
    }

    /**
     * Returns quietly when the workbook is not in the main working set or the title is unchanged;
     * otherwise it sets the title and syncs.
     */
    public void renameWorkbookRef(URI uri, String newName) {
        Assert.isLegal(newName != null);

        String workbookId = URIUtils.getWorkbookIdFromURI(uri);
        Assert.isLegal(workbookId != null);

        synchronized (workingSetLock) {
            SeawindWorkbook swWorkbook = workingSet.findWorkbook(workbookId);
            if (swWorkbook == null)
                return;

            Assert.isLegal(swWorkbook != null);

            if (newName == null || newName.equals(swWorkbook.getTitle()))
                return;

            // A pooled ref means the workbook was loaded, so it is marked as uploading until the
            // sync finishes.
            SeawindWorkbookRef workbookRef = findWorkbookRefById(workbookId);
            // only setTitle here
            swWorkbook.setTitle(newName);
            if(workbookRef != null) { // have mind map opened
                workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_UPLOADING, SeawindWorkbookRef.LABEL_SYNCING);
            } 
        }
        internalSync();
        
    }

    /**
     * Resets the folder tree, working set and info in that order, saving each, and then clears the
     * pool and the whole root storage.
     */
    public void removeAll() {
        //Clear root folder
        synchronized (seawindFolderLock){
            seawindFolderManager.replaceRoot(SeawindFolderManager.createRootFolder());
            saveFolderManager(seawindFolderManager);
        }
        
        synchronized (workingSetLock) {
            workingSet.removeAllWorkbooks();
            saveWorkingSet(workingSet);

            // Copies the keys first so that removing entries does not change the set being
            // iterated.
            @SuppressWarnings("unchecked")
            Set<String> keys = new HashSet<String>(info.keySet());
            for (String key : keys) {
                info.remove(key);
            }
            saveInfo();

            workbookRefPool.clear();

            // This should be the last step!
            this.rootStorage.clear();
        }
    }

    /**
     * Called after a ref is saved; a workbook still in the pending set moves to the main set, and
     * its ref loses the pending flag.
     */
    void postSaveWorkbookRef(SeawindWorkbookRef workbookRef) {
        synchronized (workingSetLock) {
            SeawindWorkbook swWorkbook = workbookRef.getSeawindWorkbook();
            if (swWorkbook.getParent() == pendingWorkingSet) {
                pendingWorkingSet.removeWorkbook(swWorkbook);
                workbookRef.setPending(false);
                workingSet.addWorkbook(swWorkbook);
            }
            // The status is set for pending and non-pending workbooks alike, before internalSync
            // writes the files and starts the syncer.
            workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_UPLOADING, SeawindWorkbookRef.LABEL_SYNCING);
        }
        internalSync();
    }

    /**
     * Reads the pool directly without taking workingSetLock; returns null when no ref is loaded
     * for the id.
     */
    public SeawindWorkbookRef findWorkbookRefById(String workbookId) {
        return workbookRefPool.get(URIUtils.toWorkbookRefURI(workbookId));
    }

    private SeawindWorkbookRef getWorkbookRef(SeawindWorkbook swWorkbook) {
        SeawindWorkbookRef workbookRef = findWorkbookRefById(
                swWorkbook.getId());
        if (workbookRef != null)
            return workbookRef;

        return loadWorkbookRef(swWorkbook);
    }

    /**
     * Builds the ref's pending flag and sync status from the working set and SyncConstraint, then
     * pools the ref and observes it.
     */
    private SeawindWorkbookRef loadWorkbookRef(SeawindWorkbook swWorkbook) {
        String workbookId = swWorkbook.getId();
        URI uri = URIUtils.toWorkbookRefURI(workbookId);

        // Pending when the workbook is not in the main set, or when its sync state shows an
        // unfinished download or a conflict source.
        boolean pending;
        SyncConstraint.SyncState syncState = syncConstraint.getSyncState(workbookId);
        synchronized (workingSetLock) {
            pending = (workingSet.findWorkbook(workbookId) == null)
                    || (syncState != null
                            && (syncState.newFileDownloadUnfinished
                            		|| syncState.conflictSource != null));
        }
        
        // Example: an unfinished download or a conflict source gives DOWNLOADING; conflicting
        // alone gives UPLOADING; no state, or none of these, gives SYNCED.
        int syncStatusType = SeawindWorkbookRef.SYNC_STATUS_SYNCED;
        if (syncState != null) {
            if(syncState.newFileDownloadUnfinished 
            		|| syncState.conflictSource != null)
                syncStatusType = SeawindWorkbookRef.SYNC_STATUS_DOWNLOADING;
            else if (syncState.conflicting)
                syncStatusType = SeawindWorkbookRef.SYNC_STATUS_UPLOADING;
        }
        
        SeawindWorkbookRef workbookRef = new SeawindWorkbookRef(this, uri,
                swWorkbook, syncStatusType, pending);
        workbookRefPool.put(uri, workbookRef);
        workbookRef.addPropertyChangeListener(workbookRefObserver);
        return workbookRef;
    }

    /**
     * Marks the ref as pending again, which is the only action taken on it.
     */
    private void unloadWorkbookRef(SeawindWorkbookRef workbookRef) {
        workbookRef.setPending(true);

    }

    /**
     * Adds a new workbook with the given id into the pending workingSet,
     * creates a workbookRef which points to it and files it into the target
     * folder.
     * 
     * @param workbookId
     */
    private void addNewWorkbook(String workbookId, String workbookName,
            boolean inRoot) {
        // The modification time is set to now, so a new workbook never starts with an empty time.
        SeawindWorkbook swWorkbook = new SeawindWorkbook(workbookId);
        if (workbookName != null) {
            swWorkbook.setTitle(workbookName);
        }
        swWorkbook.setModificationTime(System.currentTimeMillis());

        synchronized (workingSetLock) {
            // The workbook goes into the pending set, not the main one, until postSaveWorkbookRef
            // moves it.
            pendingWorkingSet.addWorkbook(swWorkbook);
            SeawindWorkbookRef workbookRef = findWorkbookRefById(workbookId);
            if(workbookRef != null) { // have mind map opened
                workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_UPLOADING, SeawindWorkbookRef.LABEL_SYNCING);
            } else {
                workbookRef = getWorkbookRef(swWorkbook);
            }
        }
        
        // With inRoot false, the file goes into whichever folder the manager's current path names.
        synchronized (seawindFolderLock) {
            SeawindFolder targetFolder = null;
            if (inRoot) {
                targetFolder = getSeawindFolderManager().getRootSeawindFolder();
            } else {
                targetFolder = getSeawindFolderManager().getSeawindFolder(
                        getSeawindFolderManager().getCurrentFolderPath());
            }
            // add to seawind folder manager with current folder path
            SeawindFile seawindFile = new SeawindFile(workbookId);
            targetFolder.addFile(seawindFile);
        }
    }

    /**
     * Each of the six listed property names fires event type 4 with the ref; any other name fires
     * nothing.
     */
    private void handleWorkbookRefPropertyChange(SeawindWorkbookRef workbookRef, String propName,
            Object oldValue, Object newValue) {
        if ("name".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);

        } else if ("state".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);

        } else if ("exists".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);
        } else if ("modificationTime".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);
        } else if ("messages".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);
        } else if ("progress".equals(propName)) { //$NON-NLS-1$
            fireLibraryEvent(4, workbookRef);
        }
    }

    /**
     * Only the "workbooks" property is handled; the old and new values are taken as workbook
     * lists.
     */
    private void handleSeawindEvent(Object source, String propName,
            Object oldValue, Object newValue) {
        if ("workbooks".equals(propName)) { //$NON-NLS-1$
            refreshWorkbooks((SeawindWorkingSet) source,
                    (List<?>) oldValue, (List<?>) newValue);
        }
    }

    /**
     * Example: old [A, B] and new [B, C] make sure B has a ref without an event, fire type 1 for
     * C, and then fire type 2 for A.
     */
    private void refreshWorkbooks(SeawindWorkingSet workingSet,
            List<?> oldWorkbooks, List<?> newWorkbooks) {

        // The old workbooks still left in this copy after the loop are those missing from the new
        // list.
        List<Object> workbooksToRemove = new ArrayList<Object>(oldWorkbooks);
        for (int i = 0; i < newWorkbooks.size(); i++) {
            SeawindWorkbook swWorkbook = (SeawindWorkbook) newWorkbooks.get(i);
            if (workbooksToRemove.remove(swWorkbook)) {
                getWorkbookRef(swWorkbook);
            } else {
                // new WorkbookRef:
                SeawindWorkbookRef workbookRef = getWorkbookRef(swWorkbook);

                fireLibraryEvent(1, workbookRef);
            }
        }

        for (Object swWorkbook : workbooksToRemove) {
            SeawindWorkbookRef workbookRef = workbookRefPool
                    .get(URIUtils.toWorkbookRefURI(
                            ((SeawindWorkbook) swWorkbook).getId()));
            // Only workbooks with a loaded ref need handling; the ref ends up pending, stops being
            // observed and is announced with event type 2.
            if (workbookRef != null) {
                // set to pending and
                // unload workbook if possible
                workbookRef.setPending(false);
                unloadWorkbookRef(workbookRef);

                workbookRef.removePropertyChangeListener(workbookRefObserver);
                fireLibraryEvent(2, workbookRef);
            }
        }
    }

    public void addLibraryListener(ISeawindLibraryListener listener) {
        listenerManager.add(listener);
    }

    public void removeLibraryListener(ISeawindLibraryListener listener) {
        listenerManager.remove(listener);
    }

    /**
     * Listeners are called synchronously on the caller's thread, in the order ListenerList returns
     * them.
     */
    protected void fireLibraryEvent(int type, Object target) {
        SeawindLibraryEvent event = new SeawindLibraryEvent(this, type, target);
        for (Object listener : listenerManager.getListeners())
            ((ISeawindLibraryListener) listener).handleSeawindLibraryEvent(event);
    }

    /**
     * Each call returns a new prefixed view of root/resources/.
     */
    public IStorage getSharedResourceStorage() {
        return new PrefixedStorage(rootStorage, "resources/"); //$NON-NLS-1$
    }

    /**
     * Writes workbooks.json and folders.json, each under its own lock, and then starts the syncer
     * if one is attached.
     */
    private void internalSync() {
        synchronized (workingSetLock) {
            saveWorkingSet(workingSet);
        }
        synchronized (seawindFolderLock) {
            saveFolderManager(seawindFolderManager);
        }
        
        // Without a syncer, changes are still saved locally.
        if(syncer == null){
            return;
        }
        
        syncer.sync();
    }

    /**
     * Unlike internalSync, nothing is saved first.
     */
    public void sync() {
        if(syncer != null){
            syncer.sync();
        }
    }

    public void setSyncer(ISeawindSyncer syncer) {
        this.syncer = syncer;
    }

    /**
     * The change and the comparison happen under this object's monitor, and the event fires
     * outside it; setting the same status again fires nothing.
     */
    public void setStatus(int status) {
        synchronized (this) {
            int oldStatus = this.status;
            if (oldStatus == status)
                return;
            this.status = status;
        }
        fireLibraryEvent(1024, null);
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * CONNECTING counts as syncing too.
     */
    public synchronized boolean isSyncing() {
        return status == SYNCING || status == CONNECTING;
    }

    public synchronized String getGlobalSyncError() {
        return globalSyncError;
    }

    /**
     * The event fires on every call, even when the error is unchanged or null.
     */
    public void setGlobalSyncError(String error) {
        synchronized (this) {
            this.globalSyncError = error;
        }
        fireLibraryEvent(1048576, null);
    }

    /*
     * Processing*.json:
     */

    private static void saveWorkingSet(SeawindWorkingSet workingSet) {

        // An IOException is logged, an InterruptedException is dropped, and neither reaches the
        // caller.
        try {
            workingSet.save(null);
        } catch (IOException e) {
            SeawindUIPlugin.log(e, e.getMessage());
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Both exception types are logged and not rethrown.
     */
    private static void saveFolderManager(SeawindFolderManager sfm) {

        try {
            sfm.save(null);
        } catch (InterruptedException e) {
            SeawindUIPlugin.log(e, e.getMessage());
        } catch (IOException e) {
            SeawindUIPlugin.log(e, e.getMessage());
        }

    }

    /**
     * Each workbook gets its own workbooks/<id>/ prefix, built by EncodingUtils.format, under the
     * given storage.
     */
    public static IStorage newStorageForWorkbook(IStorage workingSetStorage,
            String workbookId) {
        return new PrefixedStorage(workingSetStorage,
                EncodingUtils.format("workbooks/%s/", workbookId)); //$NON-NLS-1$
    }

    /**
     * Same scheme as workbooks, with sheets/<id>/ under a workbook's storage.
     */
    public static IStorage newStorageForSheet(IStorage workbookStorage,
            String sheetId) {
        return new PrefixedStorage(workbookStorage,
                EncodingUtils.format("sheets/%s/", sheetId)); //$NON-NLS-1$
    }

    /**
     * This getter and the two below read the local properties file on each call, up to twice, and
     * return null when it cannot be loaded.
     */
    public String getUserEmail() {
        return loadLocalData() == null ? null
                : loadLocalData().getProperty("TimeSmilesInMyHand"); //$NON-NLS-1$
    }

    public String getLicenseKey() {
        return loadLocalData() == null ? null
                : loadLocalData().getProperty("WalkingInTheMorning"); //$NON-NLS-1$
    }
    
    public String getUUID() {
        return loadLocalData() == null ? null
                : loadLocalData().getProperty("ThisDawn"); //$NON-NLS-1$
    }

    /**
     * Returns null when the bundle is absent, the file is missing or is not a regular file, or
     * reading it throws IOException.
     */
    private Properties loadLocalData() {
        File stateFile = getStateFile();
        if (stateFile != null && stateFile.exists() && stateFile.isFile()) {
            Properties store = new Properties();
            InputStream stream;
            try {
                stream = new BufferedInputStream(
                        new FileInputStream(stateFile), 1024);
                try {
                    store.load(stream);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                return null;
            }
            return store;
        }
        return null;
    }

    private static File getStateFile() {
        return getLocalFile(".poem37"); //$NON-NLS-1$
    }

    /**
     * Resolves the name inside the named bundle's state location, or returns null when Platform
     * has no such bundle.
     */
    private static File getLocalFile(String name) {
        String SignatureId = "net.fenbevo.verify"; //$NON-NLS-1$
        Bundle bundle = Platform.getBundle(SignatureId);
        File file = null;
        if (bundle != null) {
            File root = Platform.getStateLocation(bundle).toFile();
            file = new File(root, name);
        }
        return file;
    }

    /**
     * Polls the status every 500 ms; monitor must be non-null whenever the status is UNAUTHORIZED
     * or CONNECTING.
     */
    public void waitForConnection(IProgressMonitor monitor)
            throws InterruptedException {
        while (true) {
            int status = getStatus();
            if (status == UNACTIVATED || status == FATAL_ERROR) {
                throw new InterruptedException("Unactivated"); //$NON-NLS-1$
            }
            // Cancellation is checked only in these waiting states; any other status, such as
            // SYNCED or SYNCING, returns at once.
            if (status == UNAUTHORIZED || status == CONNECTING) {
                if (monitor.isCanceled())
                    throw new InterruptedException();
                Thread.sleep(500);
                continue;
            }
            return;
        }
    }
    
    /**
     * Changes only the in-memory current folder and fires event type 8; nothing is saved here.
     */
    public void setCurrentFolderPath(String folderPath){
        synchronized (seawindFolderLock) {
            getSeawindFolderManager().setCurrentFolderPath(folderPath);
        }
        fireLibraryEvent(8, null);
    }
    
    /**
     * The created folder goes with event type 1 and is then written by internalSync.
     */
    public void newFolder(SeawindFolder parentFolder, String title) {
        SeawindFolder newFolder = null;
        synchronized (seawindFolderLock) {
            newFolder = getSeawindFolderManager().newFolder(parentFolder, title);
        }
        fireLibraryEvent(1, newFolder);
        internalSync();
    }
    
    /**
     * Every workbook filed anywhere under the folder is taken out of the working set and the pool
     * before the folder itself is removed.
     */
    public void removeFolder(final SeawindFolder folder) {
        synchronized (workingSetLock) {
            final Set<SeawindFile> files = new HashSet<SeawindFile>();
            SeawindFolderManager.collectLeafs(folder, files);
            for (SeawindFile file : files){
                final String identifier = file.getIdentifier();
                final SeawindWorkbook swWorkbook = workingSet.findWorkbook(identifier);
                if (swWorkbook != null) {
                    workingSet.removeWorkbook(swWorkbook);
                    workbookRefPool.remove(URIUtils.toWorkbookRefURI(swWorkbook
                        .getId()));
                }
            }
        }
        // The folder lock is taken only after workingSetLock is released, so the two locks are
        // never nested here.
        synchronized (seawindFolderLock) {
            getSeawindFolderManager().removeFolder(folder);
        }
        fireLibraryEvent(2, folder);
        internalSync();
    }
    
    /**
     * Fires event type 4 with the folder and then saves and syncs.
     */
    public void renameFolder(final SeawindFolder folder, final String newTitle) {
        synchronized (seawindFolderLock) {
            getSeawindFolderManager().renameFolder(folder, newTitle);
        }
        fireLibraryEvent(4, folder);
        internalSync();
    }
    
    /**
     * The target is looked up before the lock; Assert.isNotNull throws when the source or the
     * resolved target is null.
     */
    public void moveFolder(SeawindFolder source, String targetFolderPath) {
        final SeawindFolder target = getSeawindFolderManager().getSeawindFolder(targetFolderPath);
        Assert.isNotNull(source);
        Assert.isNotNull(target);
        synchronized (seawindFolderLock) {
            getSeawindFolderManager().moveFolder(source, target);
        }
        fireLibraryEvent(8, null);
        internalSync();
    }
    
    /**
     * Follows the same steps as moveFolder, but for a single file entry.
     */
    public void moveFile(SeawindFile source, String targetFolderPath) {
        final SeawindFolder target = getSeawindFolderManager().getSeawindFolder(targetFolderPath);
        Assert.isNotNull(source);
        Assert.isNotNull(target);
        synchronized (seawindFolderLock) {
            getSeawindFolderManager().moveFile(source, target);
        }
        fireLibraryEvent(8, null);
        internalSync();
    }
    
    /**
     * Reads the owner name from info.json without building a library; it returns null when the
     * file is missing, cannot be parsed, or has no user_name, and only the last case logs a
     * warning.
     */
    static String peekLibraryUserName(IStorage storage) {
        if (!storage.getInputSource().hasEntry("info.json")) //$NON-NLS-1$
            return null;
        JSONObject json;
        try {
            json = JSON.readObject(storage.getInputSource(), "info.json"); //$NON-NLS-1$
        } catch (IOException e) {
            SeawindUIPlugin.log(e,
                    "Failed to parse info.json when retrieving seawind library storage owner."); //$NON-NLS-1$
            return null;
        }
        String userName = json.optString("user_name", null); //$NON-NLS-1$
        if (userName == null) {
            SeawindUIPlugin
                    .log("WARNING: Library owner is null in info.json"); //$NON-NLS-1$
        }
        return userName;
    }

}
