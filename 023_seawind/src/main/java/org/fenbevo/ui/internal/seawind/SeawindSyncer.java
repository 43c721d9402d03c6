/*
 * Keeps a local library of workbooks, sheets, attachments and folders in step with a server by
 * comparing three working sets: the server's list, a base set saved as the last agreed state, and
 * a copy of the library. The private sync method runs a SyncSession, which merges the folder trees
 * and then walks remote, base and local entries to decide, per workbook, what to send, fetch or
 * delete. It queues ISyncRunnable jobs in a SyncRunner, grouped by workbook id. Jobs share the
 * SyncConstraint flags (conflicting, conflictSource, resourceUploadUnfinished,
 * newFileDownloadUnfinished), which gate or skip later jobs, and a server version conflict turns
 * local edits into a new copy workbook. Edits the user made while jobs ran are merged back and the
 * round repeats until none remain, after which the next sync is scheduled.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.fenbevo.core.IAccount;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpEntityProxy;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.core.plain.Sheet;
import org.fenbevo.core.plain.Workbook;
import org.fenbevo.core.util.ObjectRefManager;
import org.fenbevo.core.util.ObjectRegistry;
import org.fenbevo.seawind.internal.core.ExtensionsDeserializer;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.PathInfo;
import org.fenbevo.seawind.internal.core.STitled;
import org.fenbevo.seawind.internal.core.SeawindClient;
import org.fenbevo.seawind.internal.core.SeawindClient.MissingFileException;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.seawind.internal.core.SeawindHttpException;
import org.fenbevo.seawind.internal.core.SeawindSheet;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.seawind.internal.core.SeawindWorkingSet;
import org.fenbevo.seawind.internal.core.SheetDeserializer;
import org.fenbevo.seawind.internal.core.StorageEntryEntity;
import org.fenbevo.ui.internal.seawind.SyncConstraint.SyncState;

/**
 * Public entry points (startUp, onAuthorized, onUnauthorized, sync, shutDown) hand their work to
 * the JobRunner. The pass itself runs in the private sync method, which builds a SyncSession. The
 * nested ISyncRunnable classes are the units of work that session queues. The library, client, job
 * runner and sync constraint are shared with all nested classes through the outer instance.
 */
public class SeawindSyncer implements ISeawindSyncer {

    /**
     * Unit of work that SyncSession queues into a SyncRunner group keyed by workbook id.
     * hasUploads tells SyncRunner.run whether the job changed the server, which decides whether a
     * quick follow-up sync is scheduled. run may throw; SyncRunner turns any exception other than
     * an interruption into an error shown on that workbook.
     */
    private static interface ISyncRunnable {

        boolean hasUploads();

        /**
         * Called by SyncRunner just before run. When it returns false the job is skipped, but its
         * hasUploads value is still added to the result. The download jobs override it to wait
         * while a resource upload for their workbook is unfinished.
         */
        default boolean canExecute() {
            return true;
        }

        void run(IProgressMonitor monitor)
                throws IOException, InterruptedException;

    }

    /**
     * Holds the jobs of one sync round, grouped by workbook id, and runs them one group at a time.
     * A failure inside a group ends only that group, so other workbooks still run. A cancellation
     * ends the whole run.
     */
    private class SyncRunner {

        /**
         * Maps a workbook id to a FIFO queue of jobs. Because this is a HashMap, the order in
         * which groups run is unspecified, while jobs within a group run in the order they were
         * scheduled. Jobs may add to this map while run is draining it.
         */
        private Map<String, Queue<ISyncRunnable>> jobs = new HashMap<>();

        public SyncRunner() {
        }

        /**
         * Appends a job to the group of the given id, creating the group on first use. A job
         * scheduled while its group is being drained is picked up by the same drain loop, because
         * that loop polls until the queue is empty.
         */
        public void schedule(ISyncRunnable job, String workbookId) {
            Assert.isLegal(workbookId != null);
            Queue<ISyncRunnable> jobGroup = jobs.get(workbookId);
            if (jobGroup == null) {
                // Used as an unbounded FIFO queue; poll returns null once it is empty, which ends
                // the inner loop in run.
                jobGroup = new LinkedBlockingQueue<>();
                jobs.put(workbookId, jobGroup);
            }
            jobGroup.add(job);
        }

        /**
         * Drains every group and returns true when at least one polled job reported uploads. For
         * each group it polls jobs until the queue is empty or the workbook is flagged
         * conflicting, then clears a set newFileDownloadUnfinished flag. It removes the group
         * whether it succeeded or not, so unrun jobs of a failed or conflicting group are dropped.
         */
        public boolean run(IProgressMonitor monitor)
                throws InterruptedException, IOException {
            // One unit per group present at the start. The remaining work is reset after each
            // group, because jobs may have added groups.
            SubMonitor subMonitor = SubMonitor.convert(monitor, jobs.size());
            boolean hasUploads = false;
            // The next group is fetched afresh on each pass instead of iterating the key set. The
            // map can therefore be changed by the jobs being run, and groups added meanwhile are
            // still drained.
            while (true) {
                String workbookId = getNextGroupId();
                if (workbookId == null)
                    break;

                try {
                    Queue<ISyncRunnable> jobGroup = jobs.get(workbookId);
                    // This group's progress goes through a LabelMonitor, which copies task names
                    // and worked units onto the workbook's SeawindWorkbookRef.
                    SubMonitor groupMonitor = SubMonitor.convert(
                            new LabelMonitor(subMonitor.newChild(jobGroup.size()),
                                    workbookId),
                            jobGroup.size());
                    while (true) {
                        // Checked before every job. Once something flags this workbook
                        // conflicting, for example the constructor of a HandleSheetConflicting
                        // scheduled by an earlier job, the remaining queued jobs of the group are
                        // not run.
                        SyncState syncState = syncConstraint
                                .getSyncState(workbookId);
                        if (syncState != null && syncState.conflicting)
                            break;

                        ISyncRunnable job = jobGroup.poll();
                        if (job == null)
                            break;
                        // A skipped job still has its hasUploads value counted on the next line.
                        if (job.canExecute() == true)
                            job.run(groupMonitor.newChild(1));
                        hasUploads = hasUploads || job.hasUploads();
                        // Cancellation is checked after each job, so a cancel takes effect between
                        // jobs rather than in the middle of one.
                        if (groupMonitor.isCanceled())
                            throw new InterruptedException();
                        // The queue may have grown while the job ran, so the group's remaining
                        // work is recomputed from its current length.
                        groupMonitor.setWorkRemaining(jobGroup.size());
                    }
                    // Runs after the group's queue stops, including when it stopped on a conflict.
                    // loopRemoteWorkbooks sets this flag for a workbook copied down from the
                    // server. The state entry is dropped once isNone reports that no other flag is
                    // left.
                    SyncState syncState = syncConstraint
                            .getSyncState(workbookId);
                    if (syncState != null
                            && syncState.newFileDownloadUnfinished) {
                        syncState.newFileDownloadUnfinished = false;
                        if (syncState.isNone())
                            syncConstraint.unregister(workbookId);
                    }
                } catch (InterruptedException e) {
                    // An interruption aborts the whole run. Any other exception ends only this
                    // group and is shown as the workbook's sync error through
                    // handleWorkbookSyncException.
                    throw e;
                } catch (Exception e) {
                    handleWorkbookSyncException(workbookId, e);
                }
                // Removing the group also discards any jobs still queued after a failure. They are
                // not retried until the next sync builds new ones.
                jobs.remove(workbookId);

                if (subMonitor.isCanceled())
                    throw new InterruptedException();
                subMonitor.setWorkRemaining(jobs.size());
            }
            return hasUploads;
        }

        /**
         * Returns some remaining workbook id, or null when no group is left, which ends run.
         */
        private String getNextGroupId() {
            Iterator<String> it = jobs.keySet().iterator();
            return it.hasNext() ? it.next() : null;
        }

        /**
         * Used by SyncSession.syncWorkbook to tell whether syncing a workbook scheduled anything,
         * by comparing the value before and after.
         */
        public int size() {
            return jobs.size();
        }

    }

    /**
     * Progress monitor wrapper that forwards each call to the wrapped monitor. It also records the
     * current task name and the work done, and pushes both to the workbook's ref after each
     * change.
     */
    private class LabelMonitor extends ProgressMonitorWrapper {

        private final String workbookId;

        /**
         * Total work given to beginTask; stays zero until beginTask is called.
         */
        private int total;

        /**
         * Running sum of every worked and internalWorked amount received.
         */
        private double progress;

        /**
         * Last task or subtask name, passed with the progress to setSyncStatus. It starts as the
         * generic syncing label.
         */
        private String taskName;

        protected LabelMonitor(IProgressMonitor monitor, String workbookId) {
            super(monitor);
            this.workbookId = workbookId;
            this.total = 0;
            this.progress = 0;
            this.taskName = SeawindWorkbookRef.LABEL_SYNCING;
        }

        @Override
        public void beginTask(String name, int totalWork) {
            super.beginTask(name, totalWork);
            total = totalWork;
            if (name != null) {
                taskName = name;
                updateWorkbookSyncStatus();
            }
        }

        @Override
        public void subTask(String name) {
            super.subTask(name);
            if (name != null) {
                taskName = name;
                updateWorkbookSyncStatus();
            }
        }

        @Override
        public void internalWorked(double work) {
            super.internalWorked(work);
            progress += work;
            updateWorkbookSyncStatus();
        }

        @Override
        public void worked(int work) {
            super.worked(work);
            progress += work;
            updateWorkbookSyncStatus();
        }

        /**
         * Looks up the ref under the working-set lock and updates it outside the lock. A workbook
         * with no ref is ignored. Progress is scaled to the range 0 to 10000: with total 4 and
         * progress 1, the ref gets 1 * 10000 / 4 = 2500.
         */
        private void updateWorkbookSyncStatus() {
            SeawindWorkbookRef workbookRef;
            synchronized (library.getWorkingSetLock()) {
                workbookRef = library.findWorkbookRefById(workbookId);
            }
            if (workbookRef == null)
                return;
            int prog;
            // Avoids dividing by zero when work is reported before beginTask has set a total.
            if (total == 0) {
                prog = 0;
            } else {
                prog = (int) (progress * 10000 / total);
            }
            workbookRef.setSyncStatus(prog, taskName);
        }
    }

    /**
     * Creates the local workbook on the server as a whole, with its sheets, their content and
     * previews, its extensions and its referenced attachments. It then records the server's reply
     * as the new base entry. If the workbook is a conflict copy made by HandleSheetConflicting
     * that still carries its conflictSource, it first fills the copy with the remote workbook's
     * content.
     */
    private class AddWorkbookToRemote implements ISyncRunnable {

        private final SeawindWorkbook localWorkbook;

        /**
         * Base working set to which the uploaded workbook is added after the server replies.
         */
        private final SeawindWorkingSet baseWorkingSet;

        /**
         * Remote working set read at the start of the session. It is only used to find the
         * workbook a conflict copy was made from.
         */
        private final SeawindWorkingSet remoteWorkingSet;

        public AddWorkbookToRemote(SeawindWorkbook localWorkbook,
                SeawindWorkingSet baseWorkingSet,
                SeawindWorkingSet remoteWorkingSet) {
            this.localWorkbook = localWorkbook;
            this.baseWorkingSet = baseWorkingSet;
            this.remoteWorkingSet = remoteWorkingSet;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            // Budget of 100 units: 50 for filling a conflict copy, 70 for attachments and 30 for
            // the workbook upload.
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            // HandleSheetConflicting.init sets both conflictSource and sheetsMapping. Their
            // presence means the copy has not been filled yet; sheetsMapping maps each local sheet
            // id to the id of the remote sheet it copies.
            SyncState syncState = syncConstraint
                    .getSyncState(localWorkbook.getId());
            if (syncState != null && syncState.conflictSource != null
                    && syncState.sheetsMapping != null) {
                /* Fill this copy with the content of the remote workbook it was created from */
                String remoteWorkbookId = syncState.conflictSource;
                // If the source workbook has vanished from the remote set, nothing is downloaded.
                // The conflict markers are still cleared below, and the copy is uploaded with
                // whatever it holds.
                SeawindWorkbook remoteWorkbook = remoteWorkingSet
                        .findWorkbook(remoteWorkbookId);
                if (remoteWorkbook != null) {
                    markWorkbookAsDownloading(localWorkbook.getId());
                    IStorage workbookStorage = ensureWorkbookStorage(
                            localWorkbook);
                    List<SeawindSheet> localSheets = localWorkbook.getSheets();
                    // This child gets two units per local sheet as its remaining work. Each sheet
                    // then asks for three single-unit children, and the extensions download asks
                    // for one more.
                    SubMonitor loopProgress = subMonitor.newChild(50)
                            .setWorkRemaining(localSheets.size() * 2);
                    for (SeawindSheet localSheet : localSheets) {
                        String remoteSheetId = syncState.sheetsMapping
                                .optString(localSheet.getId());
                        SeawindSheet remoteSheet = remoteWorkbook
                                .findSheet(remoteSheetId);
                        // The base copy of the source sheet is looked up by the remote workbook
                        // id, under which HandleSheetConflicting put the remote workbook into the
                        // base set.
                        SeawindSheet baseSheet = baseWorkingSet
                                .findWorkbook(remoteWorkbookId)
                                .findSheet(remoteSheetId);
                        if (remoteSheet == null) {
                            // Since we are planning to upload the local sheet,
                            // normally this shouldn't happen, but we still need
                            // a fallback path here
                            continue;
                        }
                        // Downloads go to fixed temporary names at the root of each sheet's own
                        // storage. They are moved under hashs/<hash>/ once the content hash is
                        // known, so the same names can be reused for every sheet.
                        String tempContentPath = "content.json";
                        String tempPreviewPath = "preview.png";
                        String tempThumbnailPath = "thumbnail.png";
                        IStorage sheetStorage = ensureSheetStorage(localSheet);
                        new DownloadSheetContent(remoteWorkbookId, remoteSheet,
                                baseSheet, localSheet, tempContentPath,
                                sheetStorage).run(loopProgress.newChild(1));
                        new DownloadSheetPreviewImage(remoteWorkbookId,
                                remoteSheet, tempPreviewPath, sheetStorage)
                                        .run(loopProgress.newChild(1));
                        new DownloadSheetThumbnailImage(remoteWorkbookId,
                                remoteSheet, tempThumbnailPath, sheetStorage)
                                        .run(loopProgress.newChild(1));

                        // The hash of the downloaded content names the final location. For a hash
                        // h, the content moves to hashs/h/content.json and the preview to
                        // hashs/h/preview.png, which are the paths the upload step below reads.
                        String contentHash = SeawindClient.getFileHash(
                                sheetStorage.getInputSource(), tempContentPath);
                        String contentPath = EncodingUtils.format(
                                "hashs/%s/content.json", contentHash);
                        String previewPath = EncodingUtils.format(
                                "hashs/%s/preview.png", contentHash);
                        sheetStorage.renameEntry(tempContentPath, contentPath);
                        sheetStorage.renameEntry(tempPreviewPath, previewPath);
                        // The side file that toHashPath derives for the content entry moves with
                        // the content, so the two stay together.
                        sheetStorage.renameEntry(
                                SeawindClient.toHashPath(tempContentPath),
                                SeawindClient.toHashPath(contentPath));
                        // Marks the sheet as carrying local content identified by this hash. The
                        // upload loop below turns the hash into the hashs/ paths and sends that
                        // content.
                        localSheet.setRevAsContentHash(contentHash);
                    }

                    // Extensions are fetched only when the source workbook has an extensions
                    // revision. They get the same treatment as sheet content: temporary name,
                    // hash, then rename.
                    if (remoteWorkbook.getExtensionsRev() != null) {
                        String tempExtensionsPath = "extensions.json";
                        new DownloadExtensions(remoteWorkbookId,
                                tempExtensionsPath, workbookStorage,
                                remoteWorkbook.getExtensionsHash())
                                        .run(loopProgress.newChild(1));
                        String extensionsHash = SeawindClient.getFileHash(
                                workbookStorage.getInputSource(),
                                tempExtensionsPath);
                        String extensionsPath = EncodingUtils
                                .format("hashs/%s/extensions.json",
                                        extensionsHash);
                        workbookStorage.renameEntry(tempExtensionsPath,
                                extensionsPath);
                        workbookStorage.renameEntry(
                                SeawindClient.toHashPath(tempExtensionsPath),
                                SeawindClient.toHashPath(extensionsPath));
                        localWorkbook.setExtensionsRevAsContentHash(
                                extensionsHash);
                    }
                }
                // Clearing these markers makes a later run of this job skip the fill step. When no
                // other flag remains, isNone lets the state entry be removed.
                syncState.conflictSource = null;
                syncState.sheetsMapping = null;
                if (syncState.isNone()) {
                    syncConstraint.unregister(localWorkbook.getId());
                }
                // HandleSheetConflicting flagged the source workbook conflicting, which stops that
                // workbook's job group. Clearing the flag lets it sync normally again.
                if (remoteWorkbook != null) {
                    SyncState syncStateOfConflictingFile = syncConstraint
                            .getSyncState(remoteWorkbook.getId());
                    if (syncStateOfConflictingFile != null
                            && syncStateOfConflictingFile.conflicting) {
                        syncStateOfConflictingFile.conflicting = false;
                        if (syncStateOfConflictingFile.isNone())
                            syncConstraint
                                    .unregister(remoteWorkbook.getId());
                    }
                }
            }
            // From here on the job uploads, whether or not a conflict fill happened above.
            markWorkbookAsUploading(localWorkbook.getId());

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_UploadingNewWorkbook_withWorkbookName,
                    getTitle(localWorkbook)));
            // collectResourcesToUpload reads the workbook and sheet storages, so the workbook
            // storage must exist first.
            ensureWorkbookStorage(localWorkbook);

            Set<String> resourcesToUpload = collectResourcesToUpload(
                    localWorkbook);
            // Attachments are uploaded inline, not queued, so they finish before the workbook
            // request. A file of 20 MiB or more makes checkResourcesToUpload fail. The job then
            // ends with a SeawindSyncException whose message SyncRunner shows as the workbook's
            // error.
            if (!resourcesToUpload.isEmpty()) {
                if (checkResourcesToUpload(resourcesToUpload)) {
                    new UploadResources(resourcesToUpload, localWorkbook.getId())
                            .run(subMonitor.newChild(70));
                } else {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_LargeAttachment, null);
                }
            } else {
                // With nothing to upload, a resourceUploadUnfinished flag left from an earlier
                // failed upload is cleared. While that flag stays set, this workbook's download
                // jobs skip themselves through canExecute.
                SyncState syncStateForResourceUpload = syncConstraint
                        .getSyncState(localWorkbook.getId());
                if (syncStateForResourceUpload != null
                        && syncStateForResourceUpload.resourceUploadUnfinished) {
                    syncStateForResourceUpload.resourceUploadUnfinished = false;

                    if (syncStateForResourceUpload.isNone())
                        syncConstraint
                                .unregister(localWorkbook.getId());
                }
            }
            // The last 30 units are kept for the workbook upload, however much the attachment step
            // used.
            subMonitor.setWorkRemaining(30);

            // Multipart file fields for the request, filled per sheet by the client. A sheet
            // without a content hash, or without the hashed file on disk, is sent with null
            // entities.
            FieldSet files = new FieldSet();
            for (SeawindSheet localSheet : localWorkbook.getSheets()) {
                IStorage sheetStorage = ensureSheetStorage(localSheet);
                IInputSource source = sheetStorage.getInputSource();
                String contentHash = localSheet.getRevAsContentHash();
                String contentPath = (contentHash == null) ? null
                        : EncodingUtils.format("hashs/%s/content.json",
                                contentHash);
                String previewPath = (contentHash == null) ? null
                        : EncodingUtils.format("hashs/%s/preview.png",
                                contentHash);
                HttpEntity contentEntity = (contentHash == null
                        || !source.hasEntry(contentPath)) ? null
                                : new StorageEntryEntity(source, contentPath);
                HttpEntity previewEntity = (previewPath == null
                        || !source.hasEntry(previewPath)) ? null
                                : new StorageEntryEntity(source, previewPath);
                client.addSheetFiles(files, localSheet.getId(), contentEntity,
                        previewEntity);
            }

            // The extensions file is sent only when the workbook has an extensions content hash
            // and the hashed file exists. Its content type is forced to the object JSON type,
            // wrapping the entity in a proxy when it reports a different type.
            HttpEntity extensionsEntity = null;
            IStorage extensionsStorage = localWorkbook.getStorage();
            IInputSource extensionsSource = extensionsStorage.getInputSource();
            String extensionsHash = localWorkbook
                    .getExtensionsRevAsContentHash();
            String extensionsPath = (extensionsHash == null) ? null
                    : EncodingUtils.format("hashs/%s/extensions.json",
                            extensionsHash);
            extensionsEntity = extensionsHash == null
                    || !extensionsSource.hasEntry(extensionsPath) ? null
                            : new StorageEntryEntity(extensionsSource,
                                    extensionsPath);
            if (extensionsEntity != null) {
                if (!"application/vnd.seawind.object+json"
                        .equals(extensionsEntity.getContentType()))
                    extensionsEntity = new HttpEntityProxy(extensionsEntity,
                            "application/vnd.seawind.object+json");
                files.add("extensions.json", extensionsEntity);
            }

            JSONObject workbookObject;
            try {
                // The server replies with the workbook as stored, including the revisions it
                // assigned. Errors end the job.
                workbookObject = client.uploadWorkbook(subMonitor.newChild(30),
                        localWorkbook.getId(), localWorkbook.toJSON(), files);
            } catch (SeawindHttpException e) {
                // A 403 with sub-code 4301 is reported with the storage-full message. Any other
                // HTTP error propagates to SyncRunner unchanged.
                if (e.getCode() == 403 && e.getSubCode() == 4301) {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_StorageFull, e);
                }
                throw e;
            } catch (MissingFileException e) {
                // A missing file becomes the unexpected-error message, carrying the code that
                // SeawindErrorCodes derives from the exception.
                e.printStackTrace();
                throw new SeawindSyncException(NLS.bind(
                        SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                        SeawindErrorCodes.parse(e)),
                        e);
            }

            // The server's reply becomes the base entry, so the next comparison sees local and
            // base as agreeing.
            SeawindWorkbook baseWorkbook = new SeawindWorkbook(workbookObject);
            baseWorkingSet.addWorkbook(baseWorkbook);

            // For each sheet the server accepted, the content hash sent up is bound to the
            // revision the server assigned, and the local sheet takes that revision.
            // ensureSheetContent later uses this binding to move the hashed files into the
            // revision directory.
            for (SeawindSheet localSheet : localWorkbook.getSheets()) {
                SeawindSheet baseSheet = baseWorkbook
                        .findSheet(localSheet.getId());
                if (baseSheet == null)
                    continue;
                IStorage sheetStorage = ensureSheetStorage(localSheet);
                String contentHash = localSheet.getRevAsContentHash();
                if (contentHash == null)
                    continue;
                String rev = baseSheet.getRev();
                markSheetContentHash(sheetStorage, rev, contentHash);
                localSheet.setRev(rev);
            }

            // Title, modification time and extensions revision are taken from the server's reply,
            // so local matches base.
            localWorkbook.setTitle(baseWorkbook.getTitle());
            localWorkbook.setModificationTime(
                    baseWorkbook.getModificationTime());
            localWorkbook.setExtensionsRev(baseWorkbook.getExtensionsRev());

            // Clears the pending flag, the status and the error on the workbook's ref in the
            // library.
            markWorkbookAsSynced(localWorkbook.getId());
        }

    }

    /**
     * Uploads one sheet that the base workbook lacks into an existing remote workbook. It then
     * adds the server's version to the base workbook and gives the local sheet the assigned
     * revision.
     */
    private class AddSheetToRemote implements ISyncRunnable {

        private final SeawindWorkbook baseWorkbook;

        private final SeawindSheet localSheet;

        public AddSheetToRemote(SeawindSheet localSheet,
                SeawindWorkbook baseWorkbook) {
            this.baseWorkbook = baseWorkbook;
            this.localSheet = localSheet;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {

            // The ref shows the workbook as uploading before the request starts.
            markWorkbookAsUploading(baseWorkbook.getId());

            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_UploadingNewSheet_withSheetName,
                    getTitle(localSheet)));

            IStorage sheetStorage = ensureSheetStorage(localSheet);
            IInputSource source = sheetStorage.getInputSource();

            // Content and preview are sent only when the sheet has a pending content hash and the
            // hashed files exist. Otherwise the sheet is created from its metadata alone.
            String contentHash = localSheet.getRevAsContentHash();
            String contentPath = (contentHash == null) ? null
                    : EncodingUtils.format("hashs/%s/content.json",
                            contentHash);
            HttpEntity contentEntity = (contentHash == null
                    || !source.hasEntry(contentPath)) ? null
                            : new StorageEntryEntity(source, contentPath);
            String previewPath = (contentHash == null) ? null
                    : EncodingUtils.format("hashs/%s/preview.png",
                            contentHash);
            HttpEntity previewEntity = (previewPath == null
                    || !source.hasEntry(previewPath)) ? null
                            : new StorageEntryEntity(source, previewPath);

            JSONObject sheetObject;
            try {
                // The whole monitor is handed to the client, so its progress covers the full job.
                sheetObject = client.uploadSheet(subMonitor,
                        baseWorkbook.getId(), localSheet.getId(),
                        localSheet.toJSON(), contentEntity, previewEntity);
            } catch (SeawindHttpException e) {
                // Storage-full and missing-file errors are mapped the same way as in the workbook
                // upload.
                if (e.getCode() == 403 && e.getSubCode() == 4301) {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_StorageFull, e);
                }
                throw e;
            } catch (MissingFileException e) {
                e.printStackTrace();
                throw new SeawindSyncException(
                        NLS.bind(
                                SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                                SeawindErrorCodes.parse(e)),
                        e);
            }

            // The reply becomes the base sheet. The uploaded hash is bound to the new revision by
            // the same scheme as in AddWorkbookToRemote, and the local sheet takes its revision,
            // title and modification time from the reply.
            SeawindSheet baseSheet = new SeawindSheet(sheetObject);
            baseWorkbook.addSheet(baseSheet);

            markSheetContentHash(sheetStorage, baseSheet.getRev(), contentHash);
            localSheet.setRev(baseSheet.getRev());
            localSheet.setTitle(baseSheet.getTitle());
            localSheet.setModificationTime(baseSheet.getModificationTime());
        }

    }

    /**
     * Sends changes to a sheet present in remote, base and local: a new title, new content with
     * the base revision it was edited from, and a changed modification time. A 409 reply carrying
     * a revision means the server's sheet has moved on. In that case the job does not fail; it
     * schedules a HandleSheetConflicting, which turns the local state into a separate copy.
     */
    private class ModifyRemoteSheet implements ISyncRunnable {

        private final SeawindWorkbook remoteWorkbook;

        private final SeawindSheet baseSheet;

        private final SeawindSheet localSheet;

        /**
         * True when the local title differs from the base title, as computed in syncSheet.
         */
        private final boolean titleChanged;

        /**
         * Hash of locally edited content waiting to be uploaded, or null when only metadata
         * changed.
         */
        private final String newContentHash;

        /**
         * Revision of the base sheet, sent with new content so the server can tell whether the
         * remote sheet changed since then.
         */
        private final String baseRev;

        private final IStorage sheetStorage;

        private final SeawindWorkingSet localWorkingSet;

        private final SeawindWorkingSet baseWorkingSet;

        private final SeawindWorkingSet remoteWorkingSet;

        /**
         * The session's SyncRunner, used to queue conflict handling into this workbook's group.
         */
        private final SyncRunner jobManager;

        public ModifyRemoteSheet(SeawindWorkbook remoteWorkbook,
                SeawindSheet localSheet, SeawindSheet baseSheet,
                boolean titleChanged, String contentHash, String baseRev,
                IStorage sheetStorage, SeawindWorkingSet localWorkingSet,
                SeawindWorkingSet baseWorkingSet,
                SeawindWorkingSet remoteWorkingSet, SyncRunner jobManager,
                Set<String> conflictedWorkbookIds) {
            this.remoteWorkbook = remoteWorkbook;
            this.localSheet = localSheet;
            this.baseSheet = baseSheet;
            this.titleChanged = titleChanged;
            this.newContentHash = contentHash;
            this.baseRev = baseRev;
            this.sheetStorage = sheetStorage;
            this.jobManager = jobManager;
            this.localWorkingSet = localWorkingSet;
            this.baseWorkingSet = baseWorkingSet;
            this.remoteWorkingSet = remoteWorkingSet;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_UploadingSheetChanges_withSheetName,
                    getTitle(localSheet)));

            // Only the fields that changed are put into the request object.
            JSONObject changes = new JSONObject();
            if (titleChanged) {
                changes.put("title", localSheet.getTitle()); //$NON-NLS-1$
            }
            // The revision is sent only with new content; a title-only change carries no revision.
            if (newContentHash != null && baseRev != null) {
                changes.put("rev", baseRev); //$NON-NLS-1$
            }
            // Modification times are compared by value; equal times leave the field out.
            if (localSheet.getModificationTime() != baseSheet
                    .getModificationTime()) {
                changes.put("modificationTime", //$NON-NLS-1$
                        localSheet.getModificationTime());
            }

            String contentPath = (newContentHash == null) ? null
                    : EncodingUtils.format("hashs/%s/content.json",
                            newContentHash);
            String previewPath = (newContentHash == null) ? null
                    : EncodingUtils.format("hashs/%s/preview.png",
                            newContentHash);
            IInputSource source = sheetStorage.getInputSource();
            // New content must be on disk and available. Otherwise the job fails with
            // FileNotFoundException, which SyncRunner records as this workbook's error.
            if (contentPath != null && (!source.hasEntry(contentPath)
                    || !source.isEntryAvailable(contentPath))) {
                throw new FileNotFoundException(
                        "Missing sheet content: " + contentPath);
            }

            HttpEntity contentEntity = newContentHash == null ? null
                    : new StorageEntryEntity(source, contentPath);
            // The preview is optional; when its file is missing, only the content is sent.
            HttpEntity previewEntity = newContentHash == null
                    || !source.hasEntry(previewPath) ? null
                            : new StorageEntryEntity(source, previewPath);

            JSONObject updates;
            String workbookId = remoteWorkbook.getId();
            try {
                // Ninety of the 100 units go to the upload.
                updates = client.uploadSheet(subMonitor.newChild(90),
                        workbookId, baseSheet.getId(), changes, contentEntity,
                        previewEntity);
            } catch (SeawindHttpException e) {
                if (e.getCode() == 403 && e.getSubCode() == 4301) {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_StorageFull, e);
                } else if (e.getCode() == 409) {/* 检查到对云端版本的修改冲突 */
                    // A 409 whose additional data holds a rev is treated as a version conflict.
                    // Without a rev it falls through and is rethrown.
                    String newRev = e.getAdditionalData().optString("rev",
                            null);
                    if (newRev != null) {
                        SyncState syncStateOfConflicting = syncConstraint
                                .getSyncState(workbookId);
                        // If the workbook is already flagged conflicting, the job ends quietly, so
                        // only one conflict copy is made.
                        if (syncStateOfConflicting != null
                                && syncStateOfConflicting.conflicting) {
                            return;
                        }
                        // Constructing HandleSheetConflicting at once flags the workbook
                        // conflicting and creates the copy. Returning normally means no error is
                        // shown, and SyncRunner then stops this group.
                        jobManager.schedule(
                                new HandleSheetConflicting(localWorkingSet,
                                        baseWorkingSet, remoteWorkingSet,
                                        remoteWorkbook),
                                workbookId);
                        return;
                    }
                }
                throw e;
            } catch (MissingFileException e) {
                e.printStackTrace();
                throw new SeawindSyncException(NLS.bind(
                        SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                        SeawindErrorCodes.parse(e)),
                        e);
            }

            // The server's title is used when the reply has one; otherwise the local title is
            // kept. Base and local are both set to the result.
            if (titleChanged) {
                String newTitle = updates.has("title") //$NON-NLS-1$
                        ? updates.getString("title") //$NON-NLS-1$
                        : localSheet.getTitle();
                baseSheet.setTitle(newTitle);
                localSheet.setTitle(newTitle);
            }

            // When the reply carries a new revision, any uploaded content hash is bound to it, and
            // both base and local take that revision.
            String newRev = updates.optString("rev", null); //$NON-NLS-1$
            if (newRev != null) {
                if (newContentHash != null) {
                    markSheetContentHash(sheetStorage, newRev, newContentHash);
                }
                baseSheet.setRev(newRev);
                localSheet.setRev(newRev);
            }

            // A modification time in the reply replaces the time on both copies.
            if (updates.has("modificationTime")) { //$NON-NLS-1$
                long newModificationTime = updates
                        .getLong("modificationTime"); //$NON-NLS-1$
                baseSheet.setModificationTime(newModificationTime);
                localSheet.setModificationTime(newModificationTime);
            }
        }

    }

    /**
     * Uploads attachments, named by hash, from the shared resource storage. Its constructor runs
     * at scheduling time and sets resourceUploadUnfinished on the workbook's sync state, creating
     * and registering a state if none exists. That flag keeps the workbook's queued download jobs
     * from running until run finishes the upload and clears it. If the upload fails, the flag
     * stays set.
     */
    private class UploadResources implements ISyncRunnable {

        private final Set<String> resources;
        private String workbookId;

        public UploadResources(Set<String> resources, String workbookId) {
            this.resources = resources;
            this.workbookId = workbookId;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState == null) {
                syncState = new SyncState(new JSONObject());
                syncConstraint.register(workbookId, syncState);
            }
            syncState.resourceUploadUnfinished = true;
        }

        @Override
        public boolean hasUploads() {
            // Reports no uploads, so this job on its own does not cause a quick follow-up sync.
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            // Hashes already marked uploaded are dropped at run time, since they may have been
            // marked after this job was scheduled.
            Set<String> hashes = new HashSet<>();
            for (String hash : resources) {
                if (library.isResourceUploaded(hash))
                    continue;
                hashes.add(hash);
            }

            monitor.subTask(SeawindMessages.SyncStatus_UploadingAttachments);
            try {
                // The client reads each hash from the shared resource storage.
                client.uploadResources(monitor, hashes,
                        library.getSharedResourceStorage().getInputSource());
            } catch (SeawindHttpException e) {
                if (e.getCode() == 403 && e.getSubCode() == 4301) {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_StorageFull, e);
                }
                throw e;
            } catch (MissingFileException e) {
                e.printStackTrace();
                throw new SeawindSyncException(NLS.bind(
                        SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                        SeawindErrorCodes.parse(e)),
                        e);
            }

            // The flag is cleared only after the upload call returned, so the workbook's downloads
            // are unblocked only when the upload succeeded.
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                syncState.resourceUploadUnfinished = false;

                if (syncState.isNone())
                    syncConstraint.unregister(workbookId);
            }
            // Each uploaded hash is recorded, so later collectResourcesToUpload calls skip it.
            for (String hash : hashes) {
                library.setResourceUploaded(hash);
            }
        }

    }

    /**
     * Downloads one sheet's content into the target storage at the given path, passing the remote
     * sheet's hash to the client. On success, the base and local sheets both take the remote
     * revision. A 404 is logged and leaves the revisions unchanged; any other HTTP error fails the
     * job.
     */
    private class DownloadSheetContent implements ISyncRunnable {

        private final String workbookId;

        private final SeawindSheet remoteSheet;

        private final SeawindSheet baseSheet;

        private final SeawindSheet localSheet;

        /**
         * Path inside targetStorage: revs/<rev>/content.json when scheduled by syncSheet, or a
         * temporary name when filling a conflict copy.
         */
        private final String contentPath;

        private final IStorage targetStorage;

        private DownloadSheetContent(String workbookId,
                SeawindSheet remoteSheet, SeawindSheet baseSheet,
                SeawindSheet localSheet, String contentPath,
                IStorage targetStorage) {
            this.workbookId = workbookId;
            this.remoteSheet = remoteSheet;
            this.baseSheet = baseSheet;
            this.localSheet = localSheet;
            this.contentPath = contentPath;
            this.targetStorage = targetStorage;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DownloadingSheetContent_withSheetName,
                    getTitle(localSheet)));

            boolean successed = false;
            try {
                client.downloadSheetContent(subMonitor, workbookId,
                        remoteSheet.getId(), targetStorage.getOutputTarget(),
                        contentPath, remoteSheet.getHash());
                successed = true;
            } catch (HttpException e) {
                if (e.getCode() == 404) {
                    SeawindUIPlugin.log("Failed to download sheet content: "
                            + e.getStatus());
                } else {
                    throw e;
                }
            }

            if (successed) {
                baseSheet.setRev(remoteSheet.getRev());
                localSheet.setRev(remoteSheet.getRev());
            }
        }

        /**
         * Returns false while resourceUploadUnfinished is set for this workbook id, and SyncRunner
         * then skips the job. Callers that invoke run directly, as the conflict-fill paths do,
         * bypass this check.
         */
        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }
    }

    /**
     * Fetches attachments by hash into the shared resource storage, skipping hashes already
     * present. A 404 skips that hash; any other error fails the job. A hash that arrived is marked
     * uploaded, so collectResourcesToUpload does not select it again.
     */
    private class DownloadResources implements ISyncRunnable {

        private Set<String> resources;
        private String workbookId;

        public DownloadResources(Set<String> resources, String workbookId) {
            this.resources = resources;
            this.workbookId = workbookId;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            markWorkbookAsDownloading(workbookId);

            // One unit per hash; a hash already present is skipped without using its unit.
            SubMonitor subMonitor = SubMonitor.convert(monitor,
                    resources.size());
            IStorage storage = library.getSharedResourceStorage();
            IInputSource source = storage.getInputSource();
            IOutputTarget target = storage.getOutputTarget();
            subMonitor.subTask(SeawindMessages.SyncStatus_DownloadingAttachments);
            for (String hash : resources) {
                if (source.hasEntry(hash))
                    continue;
                try {
                    client.downloadResource(subMonitor.newChild(1), hash,
                            target);
                } catch (HttpException e) {
                    if (e.getCode() == 404)
                        continue;
                    throw e;
                }
                if (source.hasEntry(hash)) {
                    library.setResourceUploaded(hash);
                }
            }
        }

        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }

    }

    /**
     * Works out which attachments the workbook needs only when it runs. By then, the content
     * downloads queued ahead of it in the same group have written the sheet files that
     * collectResourcesToDownload reads. It then delegates to DownloadResources.
     */
    private class DownloadResourcesForWorkbook implements ISyncRunnable {

        private final SeawindWorkbook workbook;

        public DownloadResourcesForWorkbook(SeawindWorkbook workbook) {
            this.workbook = workbook;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            markWorkbookAsDownloading(workbook.getId());
            monitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DeterminingAttachmentsForWorkbook_withWorkbookName,
                    getTitle(workbook)));
            Set<String> resourcesToDownload = collectResourcesToDownload(
                    workbook);
            // Nothing is missing, so no download runs and no error is set.
            if (resourcesToDownload.isEmpty())
                return;
            new DownloadResources(resourcesToDownload, workbook.getId())
                    .run(monitor);
        }

        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbook.getId());
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }

    }

    /**
     * Deletes on the server a sheet that was deleted locally, passing the base revision. It
     * removes the sheet from the base workbook once the call returns.
     */
    private class RemoveSheetFromRemote implements ISyncRunnable {

        private final SeawindWorkbook baseWorkbook;

        private final SeawindSheet baseSheet;

        public RemoveSheetFromRemote(SeawindWorkbook baseWorkbook,
                SeawindSheet baseSheet) {
            this.baseWorkbook = baseWorkbook;
            this.baseSheet = baseSheet;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DeletingSheet_withSheetName,
                    getTitle(baseSheet)));

            client.deleteSheet(subMonitor, baseWorkbook.getId(),
                    baseSheet.getId(), baseSheet.getRev());
            baseWorkbook.removeSheet(baseSheet);
        }

    }

    /**
     * Downloads a workbook's extensions file into the target storage at the given path, passing
     * the given hash to the client. A 404 is logged and ignored.
     */
    private class DownloadExtensions implements ISyncRunnable {

        private final String workbookId;
        private final String extensionPath;
        private final IStorage targetStorage;
        private final String hash;

        private DownloadExtensions(String workbookId, String extensionPath,
                IStorage targetStorage, String hash) {
            this.workbookId = workbookId;
            this.extensionPath = extensionPath;
            this.targetStorage = targetStorage;
            this.hash = hash;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(
                    SeawindMessages.SyncStatus_DownloadingWorkbookExtensions);

            try {
                client.downloadWorkbookExtensions(subMonitor, workbookId,
                        targetStorage.getOutputTarget(), extensionPath, hash);
            } catch (HttpException e) {
                if (e.getCode() == 404) {
                    SeawindUIPlugin.log("Failed to download workbook extensions");
                } else {
                    throw e;
                }
            }
        }

        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }

    }

    /**
     * Deletes on the server a workbook the user removed locally, then drops it from the base
     * working set.
     */
    private class RemoveWorkbookFromRemote implements ISyncRunnable {

        private final SeawindWorkbook baseWorkbook;

        private final SeawindWorkingSet baseWorkingSet;

        public RemoveWorkbookFromRemote(SeawindWorkbook baseWorkbook,
                SeawindWorkingSet baseWorkingSet) {
            this.baseWorkbook = baseWorkbook;
            this.baseWorkingSet = baseWorkingSet;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DeletingWorkbook_withWorkbookName,
                    getTitle(baseWorkbook)));

            String workbookId = baseWorkbook.getId();

            client.deleteWorkbook(subMonitor, workbookId);
            baseWorkingSet.removeWorkbook(baseWorkbook);
        }

    }

    /**
     * Sends workbook-level changes: the title and sheet order prepared by syncWorkbookMetaInfo,
     * plus edited extensions named by their content hash together with the base extensions
     * revision. A 409 with a revision starts conflict handling the same way as ModifyRemoteSheet.
     * Afterwards the server's title, extensions revision and sheet order are copied into base and
     * local.
     */
    private class ModifyRemoteWorkbook implements ISyncRunnable {

        private final SeawindWorkbook remoteWorkbook;

        private final SeawindWorkbook localWorkbook;

        private final SeawindWorkbook baseWorkbook;

        /**
         * Not final, because run replaces a null value with an empty object.
         */
        private JSONObject changes;

        /**
         * Hash of local extensions waiting to be uploaded, or null when the extensions were not
         * edited.
         */
        private final String newExtensionsHash;

        private final String baseExtensionsRev;

        private final SeawindWorkingSet localWorkingSet;

        private final SeawindWorkingSet baseWorkingSet;

        private final SeawindWorkingSet remoteWorkingSet;

        private final SyncRunner jobManager;

        public ModifyRemoteWorkbook(JSONObject changes,
                SeawindWorkbook remoteWorkbook, SeawindWorkbook localWorkbook,
                SeawindWorkbook baseWorkbook, String contentHash,
                String baseExtensionsRev, SeawindWorkingSet localWorkingSet,
                SeawindWorkingSet baseWorkingSet,
                SeawindWorkingSet remoteWorkingSet, SyncRunner jobManager,
                Set<String> conflictedWorkbookIds) {
            this.changes = changes;
            this.remoteWorkbook = remoteWorkbook;
            this.localWorkbook = localWorkbook;
            this.baseWorkbook = baseWorkbook;
            this.newExtensionsHash = contentHash;
            this.baseExtensionsRev = baseExtensionsRev;
            this.localWorkingSet = localWorkingSet;
            this.baseWorkingSet = baseWorkingSet;
            this.remoteWorkingSet = remoteWorkingSet;
            this.jobManager = jobManager;
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_UploadingWorkbookChanges_withWorkbookName,
                    getTitle(baseWorkbook)));

            if (changes == null)
                changes = new JSONObject();

            String extensionsPath = (newExtensionsHash == null) ? null
                    : EncodingUtils.format("hashs/%s/extensions.json",
                            newExtensionsHash);
            IStorage workbookStorage = localWorkbook.getStorage();
            IInputSource source = workbookStorage.getInputSource();
            // Edited extensions must be on disk and available; otherwise the job fails with
            // FileNotFoundException.
            if (extensionsPath != null && (!source.hasEntry(extensionsPath)
                    || !source.isEntryAvailable(extensionsPath))) {
                throw new FileNotFoundException(
                        "Missing workbook extensions: " + extensionsPath);
            }

            HttpEntity extensionsEntity = newExtensionsHash == null
                    || !source.hasEntry(extensionsPath) ? null
                            : new StorageEntryEntity(source, extensionsPath);
            // Stays null when there is no extensions file, so the request carries only the JSON
            // changes.
            FieldSet files = null;
            if (extensionsEntity != null) {
                // The base extensions revision is sent only when there is a file to send and a
                // base revision exists. For a first upload of extensions the object is left out.
                if (newExtensionsHash != null && baseExtensionsRev != null) {
                    JSONObject extensions = new JSONObject();
                    extensions.put("rev", baseExtensionsRev); //$NON-NLS-1$
                    changes.put("extensions", extensions); //$NON-NLS-1$
                }

                if (!"application/vnd.seawind.object+json"
                        .equals(extensionsEntity.getContentType()))
                    extensionsEntity = new HttpEntityProxy(extensionsEntity,
                            "application/vnd.seawind.object+json");
                files = new FieldSet();
                files.add("extensions.json", extensionsEntity);
            }

            JSONObject updates;
            // Id of the local workbook, used to look up its conflict state.
            String workbookId = localWorkbook.getId();

            try {
                updates = client.uploadWorkbook(subMonitor,
                        localWorkbook.getId(), changes, files);
            } catch (SeawindHttpException e) {
                if (e.getCode() == 403 && e.getSubCode() == 4301) {
                    throw new SeawindSyncException(
                            SeawindMessages.SyncError_StorageFull, e);
                } else if (e.getCode() == 409) {
                    // A conflict reply is recognised by a rev in the error's additional data. The
                    // same already-conflicting check and HandleSheetConflicting scheduling as in
                    // ModifyRemoteSheet follow.
                    String newExtensionsRev = e.getAdditionalData()
                            .optString("rev", null);
                    if (newExtensionsRev != null) {
                        SyncState syncStateOfConflicting = syncConstraint
                                .getSyncState(workbookId);
                        if (syncStateOfConflicting != null
                                && syncStateOfConflicting.conflicting) {
                            return;
                        }
                        jobManager.schedule(
                                new HandleSheetConflicting(localWorkingSet,
                                        baseWorkingSet, remoteWorkingSet,
                                        remoteWorkbook),
                                workbookId);
                        return;
                    }
                }
                throw e;
            } catch (MissingFileException e) {
                e.printStackTrace();
                throw new SeawindSyncException(NLS.bind(
                        SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                        SeawindErrorCodes.parse(e)),
                        e);
            }

            // Values from the reply overwrite both base and local, so the two agree after the
            // upload.
            if (updates.has("title")) { //$NON-NLS-1$
                baseWorkbook
                        .setTitle(updates.getString("title")); //$NON-NLS-1$
                localWorkbook.setTitle(
                        updates.getString("title")); //$NON-NLS-1$
            }

            JSONObject extensionsObject = updates
                    .optJSONObject("extensions"); //$NON-NLS-1$
            if (extensionsObject != null) {
                baseWorkbook.setExtensionsRev(
                        extensionsObject.optString("rev", null)); //$NON-NLS-1$
                localWorkbook.setExtensionsRev(
                        extensionsObject.optString("rev", null)); //$NON-NLS-1$
            }
            // The server's sheet order is applied to both copies; entries that are not strings are
            // skipped.
            if (updates.has("sheetOrder")) { //$NON-NLS-1$
                JSONArray sheetOrderArray = updates
                        .getJSONArray("sheetOrder"); //$NON-NLS-1$
                List<String> sheetIds = new ArrayList<>(
                        sheetOrderArray.length());
                for (Object sheetOrderItem : sheetOrderArray) {
                    if (!(sheetOrderItem instanceof String))
                        continue;
                    sheetIds.add((String) sheetOrderItem);
                }
                baseWorkbook.reorderSheets(sheetIds);
                localWorkbook.reorderSheets(sheetIds);
            }
        }

    }

    /**
     * Last job of a workbook's group. It applies a remote modification time when one was passed,
     * clears newFileDownloadUnfinished and marks the workbook synced in the library. syncWorkbook
     * passes -1 to keep the local time.
     */
    private class FinishWorkbookSync implements ISyncRunnable {

        private final SeawindWorkbook localWorkbook;

        private final SeawindWorkbook baseWorkbook;

        private final long newModificationTime;

        public FinishWorkbookSync(SeawindWorkbook localWorkbook,
                SeawindWorkbook baseWorkbook, long newModificationTime) {
            this.localWorkbook = localWorkbook;
            this.baseWorkbook = baseWorkbook;
            this.newModificationTime = newModificationTime;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            // Values of zero or below, such as the -1 from syncWorkbook, leave both times
            // unchanged.
            if (newModificationTime > 0) {
                baseWorkbook.setModificationTime(newModificationTime);
                localWorkbook.setModificationTime(newModificationTime);
            }

            SyncState syncState = syncConstraint
                    .getSyncState(localWorkbook.getId());
            if (syncState != null && syncState.newFileDownloadUnfinished) {
                syncState.newFileDownloadUnfinished = false;
                if (syncState.isNone())
                    syncConstraint.unregister(localWorkbook.getId());
            }

            markWorkbookAsSynced(localWorkbook.getId());
        }

    }

    /**
     * Resolves a version conflict by keeping the server's workbook and turning the local state
     * into a new workbook. The constructor does the bookkeeping at once: it flags the remote
     * workbook conflicting, replaces its base entry with the remote one, and creates an empty copy
     * with one fresh sheet per remote sheet. run downloads the remote content into that copy and
     * uploads it as a new workbook.
     */
    private class HandleSheetConflicting implements ISyncRunnable {

        private final SeawindWorkingSet baseWorkingSet;

        private final SeawindWorkingSet remoteWorkingSet;

        private final SeawindWorkbook remoteWorkbook;

        private final SeawindWorkbook localWorkbook;

        private final SeawindWorkbook baseWorkbook;

        /**
         * Creation time in milliseconds, formatted into the copy's title.
         */
        private final long conflictTime;

        /* Maps the ids of the new local sheets to the remote sheets they copy */
        private final Map<String, SeawindSheet> sheetMapping;

        /**
         * The localWorkingSet argument is used only by init and is not kept.
         */
        public HandleSheetConflicting(SeawindWorkingSet localWorkingSet,
                SeawindWorkingSet baseWorkingSet,
                SeawindWorkingSet remoteWorkingSet,
                SeawindWorkbook remoteWorkbook) {
            this.remoteWorkingSet = remoteWorkingSet;
            this.sheetMapping = new HashMap<>();
            this.baseWorkingSet = baseWorkingSet;
            this.remoteWorkbook = remoteWorkbook;
            // Looked up before the replacement below, so it holds the previous base entry for this
            // id, or null if there was none.
            this.baseWorkbook = baseWorkingSet
                    .findWorkbook(remoteWorkbook.getId());
            this.conflictTime = System.currentTimeMillis();

            /* Mark the remote workbook as conflicting */
            SyncState syncState = new SyncState(new JSONObject());
            // A new state holding only the conflicting flag is registered for the remote id.
            // SyncRunner and the SyncSession loops check this flag and stop working on that
            // workbook.
            syncState.conflicting = true;
            syncConstraint.register(remoteWorkbook.getId(), syncState);

            /* Replace the base copy with the remote one */
            SeawindWorkbook oldBaseWorkbook = baseWorkingSet
                    .findWorkbook(remoteWorkbook.getId());
            // The base entry is replaced by the remote workbook and saved at once, so the next
            // comparison treats the server's version as agreed. A failed save is only logged.
            if (oldBaseWorkbook != null)
                baseWorkingSet.removeWorkbook(oldBaseWorkbook);
            baseWorkingSet.addWorkbook(remoteWorkbook);
            try {
                baseWorkingSet.save(null);
            } catch (InterruptedException | IOException e) {
                SeawindUIPlugin.log(e, e.getMessage());
            }

            // The copy gets a new unique id, so it becomes a separate workbook on the server.
            localWorkbook = new SeawindWorkbook(
                    SeawindLibrary.createUniqueWorkbookId());
            init(localWorkingSet);
        }

        /**
         * Titles the copy from the remote workbook's title and the conflict time, formatted as
         * two-digit year, month, day, hour and minute. It gives the copy one new sheet per remote
         * sheet, carrying that sheet's title, and registers the copy's sync state.
         */
        private void init(SeawindWorkingSet localWorkingSet) {
            SyncState syncState = new SyncState(new JSONObject());
            syncState.conflictSource = remoteWorkbook.getId();

            String conflictTimestamp = String.format(
                    "%1$ty-%1$tm-%1$td %1$tH:%1$tM", //$NON-NLS-1$
                    Long.valueOf(conflictTime));
            String newWorkbookTitle = NLS.bind(
                    SeawindMessages.ConflictedWorkbookName_withOldWorkbookName_andConflictTime,
                    getTitle(remoteWorkbook), conflictTimestamp);
            localWorkbook.setTitle(newWorkbookTitle);

            // The mapping from new sheet id to remote sheet is kept twice: in memory for run, and
            // as ids in the sync state so that AddWorkbookToRemote can fill the copy if run does
            // not.
            for (SeawindSheet remoteSheet : remoteWorkbook.getSheets()) {
                SeawindSheet localSheet = new SeawindSheet(
                        ObjectRegistry.createUniversalUniqueId());
                localSheet.setTitle(remoteSheet.getTitle());
                localWorkbook.addSheet(localSheet);
                sheetMapping.put(localSheet.getId(), remoteSheet);
                // sheetsMapping stays null for a remote workbook with no sheets, and
                // AddWorkbookToRemote then skips its fill step.
                if (syncState.sheetsMapping == null)
                    syncState.sheetsMapping = new JSONObject();
                syncState.sheetsMapping.put(localSheet.getId(),
                        remoteSheet.getId());
            }
            syncConstraint.register(localWorkbook.getId(), syncState);
            // The copy is added to the session's local set and, through addPendingWorkbookToLocal,
            // to the live library.
            localWorkingSet.addWorkbook(localWorkbook);
            addPendingWorkbookToLocal(localWorkbook);
        }

        @Override
        public boolean hasUploads() {
            return true;
        }

        /**
         * For each mapped remote sheet, downloads content, preview and thumbnail into the copy's
         * own sheet storage and renames them to hash paths. It copies the extensions the same way,
         * clears the conflict markers on both workbooks, and uploads the copy through
         * AddWorkbookToRemote.
         */
        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
            String workbookId = remoteWorkbook.getId();
            IStorage workbookStorage = ensureWorkbookStorage(localWorkbook);
            List<SeawindSheet> localSheets = localWorkbook.getSheets();
            SubMonitor loopProgress = subMonitor.newChild(50)
                    .setWorkRemaining(localSheets.size() * 2);
            for (SeawindSheet localSheet : localSheets) {
                SeawindSheet remoteSheet = sheetMapping
                        .get(localSheet.getId());
                // Every sheet of the copy was created in init together with a mapping entry; a
                // missing entry breaks that invariant.
                Assert.isNotNull(remoteSheet);
                String tempContentPath = "content.json";
                String tempPreviewPath = "preview.png";
                String tempThumbnailPath = "thumbnail.png";
                IStorage sheetStorage = ensureSheetStorage(localSheet);
                // The base sheet passed here comes from the base workbook looked up before the
                // constructor replaced it.
                new DownloadSheetContent(workbookId, remoteSheet,
                        baseWorkbook.findSheet(remoteSheet.getId()),
                        localSheet, tempContentPath, sheetStorage)
                                .run(loopProgress.newChild(1));
                new DownloadSheetPreviewImage(workbookId, remoteSheet,
                        tempPreviewPath, sheetStorage)
                                .run(loopProgress.newChild(1));
                new DownloadSheetThumbnailImage(workbookId, remoteSheet,
                        tempThumbnailPath, sheetStorage)
                                .run(loopProgress.newChild(1));

                String contentHash = SeawindClient.getFileHash(
                        sheetStorage.getInputSource(), tempContentPath);
                String contentPath = EncodingUtils
                        .format("hashs/%s/content.json", contentHash);
                String previewPath = EncodingUtils
                        .format("hashs/%s/preview.png", contentHash);
                sheetStorage.renameEntry(tempContentPath, contentPath);
                sheetStorage.renameEntry(tempPreviewPath, previewPath);
                sheetStorage.renameEntry(
                        SeawindClient.toHashPath(tempContentPath),
                        SeawindClient.toHashPath(contentPath));
                localSheet.setRevAsContentHash(contentHash);
            }

            if (remoteWorkbook.getExtensionsRev() != null) {
                String tempExtensionsPath = "extensions.json";
                new DownloadExtensions(workbookId, tempExtensionsPath,
                        workbookStorage, remoteWorkbook.getExtensionsHash())
                                .run(loopProgress.newChild(1));
                String extensionsHash = SeawindClient.getFileHash(
                        workbookStorage.getInputSource(), tempExtensionsPath);
                String extensionsPath = EncodingUtils
                        .format("hashs/%s/extensions.json", extensionsHash);
                workbookStorage.renameEntry(tempExtensionsPath,
                        extensionsPath);
                workbookStorage.renameEntry(
                        SeawindClient.toHashPath(tempExtensionsPath),
                        SeawindClient.toHashPath(extensionsPath));
                localWorkbook.setExtensionsRevAsContentHash(extensionsHash);
            }

            // The markers are cleared before the upload, so the AddWorkbookToRemote below finds no
            // conflictSource and skips its own fill step.
            SyncState syncStateOfNewFileByConflict = syncConstraint
                    .getSyncState(localWorkbook.getId());
            if (syncStateOfNewFileByConflict != null
                    && syncStateOfNewFileByConflict.conflictSource != null) {
                syncStateOfNewFileByConflict.conflictSource = null;
                syncStateOfNewFileByConflict.sheetsMapping = null;
                if (syncStateOfNewFileByConflict.isNone())
                    syncConstraint.unregister(localWorkbook.getId());
            }
            SyncState syncStateOfConflictingFile = syncConstraint
                    .getSyncState(remoteWorkbook.getId());
            if (syncStateOfConflictingFile != null
                    && syncStateOfConflictingFile.conflicting) {
                syncStateOfConflictingFile.conflicting = false;
                if (syncStateOfConflictingFile.isNone())
                    syncConstraint.unregister(remoteWorkbook.getId());
            }

            // The upload gets 49 of the 50 units left after the downloads.
            new AddWorkbookToRemote(localWorkbook, baseWorkingSet,
                    remoteWorkingSet).run(subMonitor.newChild(49));
        }

    }

    /**
     * Title used in progress labels and conflict names, for sheets as well as workbooks. A null
     * title is shown as the untitled-workbook name.
     */
    private static String getTitle(STitled titled) {
        String title = titled.getTitle();
        return title == null ? SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName
                : title;
    }

    /**
     * Null-safe equality: true for the same reference, including two nulls, or when equals says
     * so. For example, (null, null) gives true, (null, "a") gives false, and ("a", null) gives
     * false through "a".equals(null).
     */
    private static boolean objectEquals(Object oldValue, Object newValue) {
        return !(oldValue != newValue
                && (oldValue == null || !oldValue.equals(newValue)));
    }

    /**
     * Library holding the live working set, the folder manager, the shared resource storage and
     * the locks that guard them.
     */
    private final SeawindLibrary library;

    /**
     * Client that talks to the server; whether it is authorized decides whether syncs run.
     */
    private final SeawindClient client;

    /**
     * Runs and creates jobs of one family, which shutDown and stopAll cancel or join.
     */
    private final JobRunner jobRunner;

    /**
     * Pending scheduled sync. scheduleNextSync replaces it; stopAll and the start of sync cancel
     * it.
     */
    private Job nextSyncJob;

    /**
     * Delay in milliseconds between regular syncs.
     */
    private int syncIntervals;

    /**
     * When set, the working sets and folders are printed before and after each sync.
     */
    private boolean logSnapshots;

    /**
     * Per-workbook sync flags owned by the library, shared by every job and saved during a sync.
     */
    private final SyncConstraint syncConstraint;

    /**
     * All three collaborators are required. The interval comes from the /debug/sync/intervals
     * option, parsed as base-10 milliseconds. When the option is absent or unparsable, the
     * interval is 300 * 1000 = 300000 ms, five minutes.
     */
    public SeawindSyncer(SeawindLibrary library, SeawindClient client,
            JobRunner jobRunner) {
        Assert.isLegal(library != null);
        Assert.isLegal(client != null);
        Assert.isLegal(jobRunner != null);
        this.library = library;
        this.client = client;
        this.jobRunner = jobRunner;

        this.nextSyncJob = null;

        String debugIntervals = SeawindUIPlugin.getDebugOption(
                "/debug/sync/intervals", null); //$NON-NLS-1$
        if (debugIntervals != null) {
            try {
                syncIntervals = Integer.parseInt(debugIntervals, 10);
            } catch (NumberFormatException e) {
                syncIntervals = 300 * 1000;
                System.out.println(
                        "[DEBUG] Invalid sync intervals (/debug/sync/intervals): " //$NON-NLS-1$
                                + debugIntervals);
            }
        } else {
            syncIntervals = 300 * 1000;
        }

        logSnapshots = SeawindUIPlugin
                .isDebugging("/debug/sync/log/snapshots", false); //$NON-NLS-1$

        syncConstraint = library.getSyncConstraint();
    }

    /**
     * Called with the signed-in account. It turns the job runner on, then, in a job, grants the
     * client the account's user and token when the account is authenticated, empties the library
     * if the user changed, and runs a first sync.
     */
    public void startUp(final IAccount account) {
        final String userName = (String) account.getProperty("user"); //$NON-NLS-1$
        final String authToken = (String) account.getProperty("token"); //$NON-NLS-1$

        jobRunner.on(true);
        jobRunner.run(SeawindMessages.Sync_jobName, true,
                new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        if (account.isAuthenticated()) {
                            client.grantAuthorization(userName, authToken);
                        }
                        String oldUserName = library.getUserName();
                        // A null user name, or one that differs from the stored name, clears all
                        // local data before the new name is stored.
                        if (userName == null || !userName.equals(oldUserName))
                            clearLibrary();
                        library.setUserName(userName);
                        sync(monitor, false);
                    }
                });
    }

    /**
     * Cancels pending and running sync jobs, turns the runner off, and blocks until every job of
     * the family has finished.
     */
    public void shutDown(IProgressMonitor monitor)
            throws InterruptedException {
        stopAll();
        jobRunner.on(false);
        Job.getJobManager().join(jobRunner.getFamily(), monitor);
    }

    /**
     * Cancels the pending scheduled sync and every job of the runner's family.
     */
    private void stopAll() {
        if (nextSyncJob != null) {
            nextSyncJob.cancel();
            nextSyncJob = null;
        }
        Job.getJobManager().cancel(jobRunner.getFamily());
    }

    /**
     * Like startUp, but it grants the authorization without checking isAuthenticated and does not
     * turn the runner on.
     */
    public void onAuthorized(final IAccount account) {
        final String userName = (String) account.getProperty("user"); //$NON-NLS-1$
        final String authToken = (String) account.getProperty("token"); //$NON-NLS-1$
        jobRunner.run(SeawindMessages.Sync_jobName, true,
                new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        client.grantAuthorization(userName, authToken);
                        String oldUserName = library.getUserName();
                        if (!userName.equals(oldUserName))
                            clearLibrary();
                        library.setUserName(userName);
                        sync(monitor, false);
                    }
                });
    }

    /**
     * Stops syncing and revokes the authorization in a job. Local data is removed only when the
     * account's authentication had not expired.
     */
    public void onUnauthorized(final IAccount account) {
        boolean toClear = !account.isAuthenticationExpired();
        stopAll();
        jobRunner.run(SeawindMessages.RemoveLocalData_jobName, true,
                new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException,
                    InterruptedException {
                client.revokeAuthorization();
                // Repeated inside the job, so that syncs queued after the first call are cancelled
                // too.
                stopAll();
                if (toClear) {
                    clearLibrary();
                }
            }
        });
    }

    private void clearLibrary() {
        library.removeAll();
    }

    /**
     * Requests a sync from outside. It does nothing when the client is not authorized or the
     * library reports a sync in progress.
     */
    @Override
    public void sync() {
        if (!client.isAuthorized())
            return;

        if (library.isSyncing())
            return;

        jobRunner.run(SeawindMessages.Sync_jobName, false,
                new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        sync(monitor, false);
                    }
                });
    }

    /**
     * Runs one sync pass and, unless the monitor was cancelled, ends by scheduling the next one.
     * Errors other than interruption become a global error message instead of being thrown.
     * secondarySync is true for the quick follow-up after uploads, which keeps that follow-up from
     * scheduling another quick one.
     */
    private void sync(IProgressMonitor monitor, boolean secondarySync)
            throws InterruptedException {
        boolean shouldStartShortlyAfter = false;
        // A pending scheduled sync is cancelled, unless it is the job running this very call,
        // which would otherwise cancel itself.
        if (nextSyncJob != null
                && nextSyncJob != Job.getJobManager().currentJob()) {
            nextSyncJob.cancel();
            nextSyncJob = null;
        }
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        try {
            library.setGlobalSyncError(null);

            // Not authorized, so no session runs. A regular-interval retry is scheduled here, and
            // the finally block schedules again, replacing it.
            if (!client.isAuthorized()) {
                library.setStatus(1);
                scheduleNextSync(false);
                return;
            }

            // The status set here depends on whether the cloud is active and whether a
            // workbooks.json index already exists.
            IStorage localStorage = library.getWorkingSet().getStorage();
            boolean hasContent = localStorage.getInputSource()
                    .hasEntry("workbooks.json"); //$NON-NLS-1$
            if (library.isActive() && hasContent) {
                library.setStatus(10);
            } else {
                library.setStatus(2);
            }

            SyncSession session = new SyncSession();
            boolean hasUploads = session.exec(subMonitor);
            // A primary sync that uploaded something schedules the next sync after 1000 ms instead
            // of the full interval. That follow-up runs with secondarySync true, so its own
            // uploads do not chain another quick run.
            if (hasUploads && !secondarySync) {
                shouldStartShortlyAfter = true;
            }
            if (library.isActive()) {
                library.setStatus(11);
            } else {
                library.setStatus(3);
            }
        } catch (InterruptedException e) {
            subMonitor.setCanceled(true);
            throw e;
        } catch (HttpException e) {
            // SyncSession.exec throws this 403 with sub-code 4032 when the user info reports
            // cloud_actived as false. The library is marked inactive, and a retry is scheduled
            // after 1000 ms.
            if (e instanceof SeawindHttpException
                    && ((SeawindHttpException) e).getCode() == 403
                    && ((SeawindHttpException) e).getSubCode() == 4032) {
                boolean wasActive = library.isActive();
                library.setActive(false);
                if (wasActive) {
                    library.setStatus(2);
                }
                shouldStartShortlyAfter = true;
                return;
            }
            // A 401 revokes the client's authorization and cancels pending and running sync jobs.
            if (e.getCode() == 401) {
                client.revokeAuthorization();
                stopAll();
                library.setStatus(1);
                return;
            }
            SeawindUIPlugin.log(e, "Sync failed."); //$NON-NLS-1$
            // An HTTP code below 100 gets the network-error message; other codes get the
            // unexpected-error message with the code parsed from the exception.
            if (e.getCode() < 100) {// No response
                library.setGlobalSyncError(
                        SeawindMessages.SyncError_NetworkError);
            } else {
                library.setGlobalSyncError(
                        NLS.bind(SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                                SeawindErrorCodes.parse(e)));
            }
            if (!library.isActive()) {
                library.setStatus(4);
            } else {
                library.setStatus(11);
            }
        } catch (Throwable e) {
            // Any other failure is logged. Socket errors and timeouts get the network-error
            // message; everything else gets the unexpected-error message.
            SeawindUIPlugin.log(e, "Sync failed."); //$NON-NLS-1$
            if (e instanceof SocketException
                    || e instanceof SocketTimeoutException) {
                library.setGlobalSyncError(
                        SeawindMessages.SyncError_NetworkError);
            } else {
                library.setGlobalSyncError(
                        NLS.bind(SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                                SeawindErrorCodes.parse(e)));
            }
            if (!library.isActive()) {
                library.setStatus(4);
            } else {
                library.setStatus(11);
            }
        } finally {
            // A cancelled monitor, as after stopAll or shutDown, schedules nothing, so a shut-down
            // syncer does not restart itself.
            if (monitor == null || !monitor.isCanceled())
                scheduleNextSync(shouldStartShortlyAfter);
        }
    }

    /**
     * Replaces the pending sync with a new job that runs sync with the given flag as
     * secondarySync. The delay is 1000 ms when a quick follow-up was asked for, and syncIntervals
     * otherwise.
     */
    private void scheduleNextSync(boolean shouldStartShortlyAfter) {
        if (nextSyncJob != null) {
            nextSyncJob.cancel();
            nextSyncJob = null;
        }
        nextSyncJob = jobRunner.make(SeawindMessages.Sync_jobName, true,
                new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        sync(monitor, shouldStartShortlyAfter);
                    }
                });
        int delay = shouldStartShortlyAfter ? 1000 : syncIntervals;
        nextSyncJob.schedule(delay);
    }

    /**
     * Under the working-set lock, sets the ref's status to uploading with zero progress and clears
     * its error. A workbook without a ref is ignored.
     */
    private void markWorkbookAsUploading(String workbookId) {
        synchronized (library.getWorkingSetLock()) {
            SeawindWorkbookRef workbookRef = library
                    .findWorkbookRefById(workbookId);
            if (workbookRef == null)
                return;
            workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_UPLOADING,
                    SeawindWorkbookRef.LABEL_SYNCING);
            workbookRef.setSyncError(null);
        }
    }

    /**
     * Same as markWorkbookAsUploading, but with the downloading status.
     */
    private void markWorkbookAsDownloading(String workbookId) {
        synchronized (library.getWorkingSetLock()) {
            SeawindWorkbookRef workbookRef = library
                    .findWorkbookRefById(workbookId);
            if (workbookRef == null)
                return;
            workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_DOWNLOADING,
                    SeawindWorkbookRef.LABEL_SYNCING);
            workbookRef.setSyncError(null);
        }
    }

    /**
     * Clears the ref's pending flag, resets its status to synced with no label, and clears its
     * error.
     */
    private void markWorkbookAsSynced(String workbookId) {
        synchronized (library.getWorkingSetLock()) {
            SeawindWorkbookRef workbookRef = library
                    .findWorkbookRefById(workbookId);
            if (workbookRef == null)
                return;
            workbookRef.setPending(false);
            workbookRef.setSyncStatus(0, SeawindWorkbookRef.SYNC_STATUS_SYNCED, null);
            workbookRef.setSyncError(null);
        }
    }

    /**
     * Binds a server revision to uploaded content by writing the content hash as text into the
     * side file of revs/<rev>/content.json. For revision r5 and hash h9, the text h9 goes to
     * toHashPath("revs/r5/content.json"). ensureSheetContent later reads it to move the hashs/h9/
     * files into revs/r5/.
     */
    private void markSheetContentHash(IStorage sheetStorage, String rev,
            String contentHash) throws IOException {
        String newContentPath = EncodingUtils.format("revs/%s/content.json", //$NON-NLS-1$
                rev);
        SeawindClient.writeText(contentHash, sheetStorage.getOutputTarget(),
                SeawindClient.toHashPath(newContentPath));
    }

    /**
     * Moves a sheet's hash-named files into the directory of its revision once
     * markSheetContentHash has written the binding. It returns early when the revision's content
     * file already exists or no binding exists, and logs and returns when the binding cannot be
     * read.
     */
    private void ensureSheetContent(IStorage sheetStorage, String rev) {
        IInputSource source = sheetStorage.getInputSource();

        String newContentPath = EncodingUtils.format("revs/%s/content.json", //$NON-NLS-1$
                rev);
        String newPreviewPath = EncodingUtils.format("revs/%s/preview.png", //$NON-NLS-1$
                rev);
        String newThumbnailPath = EncodingUtils.format("revs/%s/thumbnail.png", //$NON-NLS-1$
                rev);

        if (source.hasEntry(newContentPath))
            // Rev dir exists, meaning the sheet is at the newest revision (most
            // likely)
            return;

        String contentHashPath = SeawindClient.toHashPath(newContentPath);
        if (!source.hasEntry(contentHashPath)) {
            // The required content hash file is missing, perhaps this is a new
            // sheet being created.
            return;
        }

        String contentHash;
        try {
            contentHash = SeawindClient.readText(source, contentHashPath);
        } catch (IOException e) {
            SeawindUIPlugin.log(e,
                    "Failed to read sheet content hash from: " //$NON-NLS-1$
                            + contentHashPath);
            return;
        }
        String hashedContentPath = EncodingUtils.format(
                "hashs/%s/content.json", //$NON-NLS-1$
                contentHash);
        String hashedPreviewPath = EncodingUtils.format(
                "hashs/%s/preview.png", //$NON-NLS-1$
                contentHash);
        String hashedThumbnailPath = EncodingUtils.format(
                "hashs/%s/thumbnail.png", //$NON-NLS-1$
                contentHash);
        // Preview and thumbnail move before the content file, because the early return above
        // checks for the content file at the revision path. If the moves stop halfway, the next
        // call still finds no content there and tries again.
        if (source.hasEntry(hashedPreviewPath)) {
            sheetStorage.renameEntry(hashedPreviewPath, newPreviewPath);
        }
        if (source.hasEntry(hashedThumbnailPath)) {
            sheetStorage.renameEntry(hashedThumbnailPath, newThumbnailPath);
        }
        if (source.hasEntry(hashedContentPath)) {
            sheetStorage.renameEntry(hashedContentPath, newContentPath);
            // The hashed content's own side file is deleted once the content has moved.
            sheetStorage.deleteEntry(
                    SeawindClient.toHashPath(hashedContentPath));
        }
    }

    /**
     * Finds attachments referenced by a workbook that are missing from the shared resource
     * storage. It loads the downloaded sheet contents and the extensions into a throwaway
     * in-memory Workbook and asks its ObjectRefManager for file-entry references. It returns the
     * hashes of those under resources/ that the shared storage lacks.
     */
    private Set<String> collectResourcesToDownload(SeawindWorkbook swWorkbook)
            throws IOException {
        // The in-memory workbook is created with the resources/ prefix, the same prefix the
        // reference filter below accepts.
        Workbook workbook = new Workbook(new ByteArrayStorage(),
                "3.0", true, "resources/"); //$NON-NLS-1$ //$NON-NLS-2$
        SheetDeserializer deserializer = new SheetDeserializer(workbook);
        Set<String> resources = new HashSet<>();
        for (SeawindSheet swSheet : swWorkbook.getSheets()) {
            Sheet sheet = new Sheet(workbook, swSheet.getId(), true);
            sheet.setTitleText(swSheet.getTitle());

            IInputSource source = swSheet.getStorage().getInputSource();
            // Sheets with a pending content hash are skipped. Only sheets at a server revision
            // whose content file is present are read.
            if (swSheet.getRevAsContentHash() != null) {
                continue;
            }
            String contentPath = EncodingUtils.format(
                    "revs/%s/content.json", //$NON-NLS-1$
                    swSheet.getRev());
            if (!source.hasEntry(contentPath))
                continue;

            JSONObject sheetObject = JSON.readObject(source, contentPath);
            deserializer.deserialize(sheet, sheetObject);
            workbook.addSheet(sheet);
        }

        IWorkbookExtensionManager wbExtManager = (IWorkbookExtensionManager) workbook
                .getAdapter(IWorkbookExtensionManager.class);

        // Extensions are read from the hashed path when edited locally, and otherwise from the
        // revision path.
        IInputSource extensionsSource = swWorkbook.getStorage().getInputSource();
        String extensionsHash = swWorkbook.getExtensionsRevAsContentHash();
        String extensionsPath = null;
        if (extensionsHash != null) {
            extensionsPath = EncodingUtils
                    .format("hashs/%s/extensions.json", extensionsHash); //$NON-NLS-1$
        } else if (swWorkbook.getExtensionsRev() != null) {
            extensionsPath = EncodingUtils
                    .format("revs/%s/extensions.json", //$NON-NLS-1$
                            swWorkbook.getExtensionsRev());
        }
        if (extensionsSource.hasEntry(extensionsPath)) {
            JSONObject extensionsObject = JSON.readObject(extensionsSource,
                    extensionsPath);
            ExtensionsDeserializer extensionsDeserializer = new ExtensionsDeserializer();
            extensionsDeserializer.deserialize(wbExtManager, extensionsObject);
        }

        ObjectRefManager refManager = (ObjectRefManager) workbook
                .getAdapter(ObjectRefManager.class);
        IInputSource source = library.getSharedResourceStorage()
                .getInputSource();
        // Only file entries under resources/ that are not directories count. PathInfo extracts the
        // hash, which serves as the entry name in the shared storage.
        for (String entryPath : refManager.getRefsFor(workbook,
                "file-entry")) { //$NON-NLS-1$
            if (!entryPath.startsWith("resources/") //$NON-NLS-1$
                    || entryPath.endsWith("/")) //$NON-NLS-1$
                continue;
            PathInfo pathInfo = new PathInfo(entryPath);
            if (source.hasEntry(pathInfo.hash))
                continue;
            resources.add(pathInfo.hash);
        }
        return resources;
    }

    /**
     * Returns false as soon as one attachment is 20971520 bytes (20 × 1024 × 1024) or larger, so a
     * file of exactly that size is rejected.
     */
    private boolean checkResourcesToUpload(Set<String> resources) {
        IInputSource source = library.getSharedResourceStorage()
                .getInputSource();
        for (String path : resources) {
            long size = source.getEntrySize(path);
            /* 20 MB per attachment */
            if (size >= 20971520L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like collectResourcesToDownload, but reads every sheet: at its hashed path when it has
     * pending content, and at its revision path otherwise. It keeps hashes not yet marked
     * uploaded, rather than hashes missing from storage, and creates missing storages on the way.
     */
    private Set<String> collectResourcesToUpload(SeawindWorkbook swWorkbook)
            throws IOException {
        ensureWorkbookStorage(swWorkbook);
        Workbook workbook = new Workbook(new ByteArrayStorage(),
                "3.0", true, "resources/"); //$NON-NLS-1$ //$NON-NLS-2$
        SheetDeserializer deserializer = new SheetDeserializer(workbook);
        Set<String> resources = new HashSet<>();
        for (SeawindSheet swSheet : swWorkbook.getSheets()) {
            Sheet sheet = new Sheet(workbook, swSheet.getId(), true);
            sheet.setTitleText(swSheet.getTitle());
            ensureSheetStorage(swSheet);
            IInputSource source = swSheet.getStorage().getInputSource();
            String contentPath;
            String contentHash = swSheet.getRevAsContentHash();
            if (contentHash != null) {
                contentPath = EncodingUtils.format("hashs/%s/content.json", //$NON-NLS-1$
                        contentHash);
            } else {
                contentPath = EncodingUtils.format("revs/%s/content.json", //$NON-NLS-1$
                        swSheet.getRev());
            }

            if (!source.hasEntry(contentPath))
                continue;

            JSONObject sheetObject = JSON.readObject(source, contentPath);
            deserializer.deserialize(sheet, sheetObject);
            workbook.addSheet(sheet);
        }

        IWorkbookExtensionManager wbExtManager = (IWorkbookExtensionManager) workbook
                .getAdapter(IWorkbookExtensionManager.class);

        IInputSource extensionsSource = swWorkbook.getStorage().getInputSource();
        String extensionsHash = swWorkbook.getExtensionsRevAsContentHash();
        String extensionsPath = null;
        if (extensionsHash != null) {
            extensionsPath = EncodingUtils
                    .format("hashs/%s/extensions.json", extensionsHash); //$NON-NLS-1$
        } else if (swWorkbook.getExtensionsRev() != null) {
            extensionsPath = EncodingUtils
                    .format("revs/%s/extensions.json", //$NON-NLS-1$
                            swWorkbook.getExtensionsRev());
        }
        if (extensionsSource.hasEntry(extensionsPath)) {
            JSONObject extensionsObject = JSON.readObject(extensionsSource,
                    extensionsPath);
            ExtensionsDeserializer extensionsDeserializer = new ExtensionsDeserializer();
            extensionsDeserializer.deserialize(wbExtManager, extensionsObject);
        }

        ObjectRefManager refManager = (ObjectRefManager) workbook
                .getAdapter(ObjectRefManager.class);
        for (String entryPath : refManager.getRefsFor(workbook,
                "file-entry")) { //$NON-NLS-1$
            if (!entryPath.startsWith("resources/") //$NON-NLS-1$
                    || entryPath.endsWith("/")) //$NON-NLS-1$
                continue;
            PathInfo pathInfo = new PathInfo(entryPath);
            if (library.isResourceUploaded(pathInfo.hash))
                continue;
            resources.add(pathInfo.hash);
        }
        return resources;
    }

    /**
     * Adds a copy of a workbook to the live library working set unless the library already has a
     * workbook with that id, and adds a file entry in the root folder when the folder manager does
     * not know the file. The folder lock is taken inside the working-set lock.
     */
    private void addPendingWorkbookToLocal(SeawindWorkbook localWorkbook) {
        synchronized (library.getWorkingSetLock()) {
            SeawindWorkbook managedWorkbook = library.getWorkingSet()
                    .findWorkbook(localWorkbook.getId());
            if (managedWorkbook != null)
                return;

            // A copy built from JSON, so the library and the session hold separate objects.
            managedWorkbook = new SeawindWorkbook(localWorkbook.toJSON());

            synchronized (library.getSeawindFolderLock()) {
                SeawindFolderManager sfm = library.getSeawindFolderManager();
                SeawindFolder rootFolder = sfm.getRootSeawindFolder();
                SeawindFile seawindFile = sfm
                        .getSeawindFile(managedWorkbook.getId());
                if (seawindFile == null) {
                    rootFolder.addFile(
                            new SeawindFile(managedWorkbook.getId()));
                }
            }
            library.getWorkingSet().addWorkbook(managedWorkbook);
        }
    }

    /**
     * Sets the error shown on the workbook's ref. The lookup happens under the lock and the update
     * outside it; a missing ref is ignored.
     */
    private void updateWorkbookSyncError(String workbookId, String error) {
        SeawindWorkbookRef workbookRef;
        synchronized (library.getWorkingSetLock()) {
            workbookRef = library.findWorkbookRefById(workbookId);
        }
        if (workbookRef != null) {
            workbookRef.setSyncError(error);
        }
    }

    /**
     * SeawindSyncException messages are built from SeawindMessages and are shown as they are.
     * Other exceptions are logged and reduced to the network-error message for socket errors,
     * timeouts and HTTP codes below 100, or else to the unexpected-error message with a parsed
     * code.
     */
    private void handleWorkbookSyncException(String workbookId, Exception e) {
        if (e instanceof SeawindSyncException) {
            updateWorkbookSyncError(workbookId, e.getMessage());
        } else {
            SeawindUIPlugin.log(e, "Failed to sync workbook" + workbookId); //$NON-NLS-1$
            if ((e instanceof HttpException
                    && ((HttpException) e).getCode() < 100)
                    || e instanceof SocketException
                    || e instanceof SocketTimeoutException) {
                updateWorkbookSyncError(workbookId,
                        SeawindMessages.SyncError_NetworkError);
            } else {
                updateWorkbookSyncError(workbookId,
                        NLS.bind(SeawindMessages.SyncError_UnexpectedError_withErrorCode,
                                SeawindErrorCodes.parse(e)));
            }
        }
    }

    /**
     * Returns the workbook's storage, creating it on first use from the parent working set's
     * storage and the workbook id. The workbook must have a parent that has storage.
     */
    private static IStorage ensureWorkbookStorage(SeawindWorkbook workbook) {
        if (workbook.getStorage() != null)
            return workbook.getStorage();

        workbook.setStorage(SeawindLibrary.newStorageForWorkbook(
                workbook.getParent().getStorage(), workbook.getId()));
        return workbook.getStorage();
    }

    /**
     * Same lazy creation for a sheet, under its parent workbook's storage.
     */
    private static IStorage ensureSheetStorage(SeawindSheet sheet) {
        if (sheet.getStorage() != null)
            return sheet.getStorage();

        sheet.setStorage(SeawindLibrary.newStorageForSheet(
                sheet.getParent().getStorage(), sheet.getId()));
        return sheet.getStorage();
    }

    /**
     * One sync pass. exec fetches the remote state and merges folders, then repeats a round of
     * compare, save, run jobs and merge user edits until a round brings no user edits. The fields
     * below act as cursors shared between the loops: loopRemoteWorkbooks sets the current workbook
     * before calling syncWorkbook, and loopRemoteSheets sets the current sheet before calling
     * syncSheet. Those two methods must therefore only be called from there.
     */
    private class SyncSession {

        /**
         * Collects the jobs of the current round; exec runs them after the comparison.
         */
        private SyncRunner jobManager;

        /* The workbooks that have conflicting version */
        private Set<String> conflictedWorkbookIds;

        /**
         * Server state; before each further round it is replaced by a copy of the base set.
         */
        private SeawindWorkingSet remoteWorkingSet;

        /**
         * Last agreed state, loaded from base.json and saved back to it.
         */
        private SeawindWorkingSet baseWorkingSet;

        /**
         * Copy of the library working set that the comparison and the jobs change; merged back
         * into the library after each round.
         */
        private SeawindWorkingSet localWorkingSet;

        /**
         * Cursor holding the id of the workbook being synced, which is also its job group id.
         */
        private String workbookId;

        private SeawindWorkbook remoteWorkbook;

        private SeawindWorkbook baseWorkbook;

        private SeawindWorkbook localWorkbook;

        /**
         * Cursor for the sheet being synced by syncSheet.
         */
        private String sheetId;

        private SeawindSheet remoteSheet;

        private SeawindSheet baseSheet;

        private SeawindSheet localSheet;

        /**
         * Work lists copied from the working sets. Entries matched while looping over remote items
         * are removed, and the base and local loops handle what remains.
         */
        private List<SeawindWorkbook> remoteWorkbooks;

        private List<SeawindWorkbook> baseWorkbooks;

        private List<SeawindWorkbook> localWorkbooks;

        private List<SeawindSheet> remoteSheets;

        private List<SeawindSheet> baseSheets;

        private List<SeawindSheet> localSheets;

        /**
         * Returns true when any job in any round reported uploads.
         */
        public boolean exec(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
            jobManager = new SyncRunner();
            conflictedWorkbookIds = new HashSet<>();

            /* 获取远程的workingset */
            subMonitor.subTask(SeawindMessages.SyncStatus_FetchingWorkbookList);
            // User info provides the storage capacities and the activation flag. An inactive cloud
            // ends the session with the 403 / 4032 error that sync handles.
            JSONObject userSettings = client
                    .downloadUserInfo(subMonitor.newChild(10));
            library.setCapacities(
                    userSettings.getLong("capacity_max"), //$NON-NLS-1$
                    userSettings.getLong("capacity_used")); //$NON-NLS-1$
            boolean active = userSettings
                    .getBoolean("cloud_actived"); //$NON-NLS-1$
            if (!active) {
                throw new SeawindHttpException(
                        new HttpException(null, 403, null, null),
                        4032, null, null, null);
            }
            library.setActive(active);
            // ModalContext.checkCanceled throws InterruptedException when the monitor is
            // cancelled, ending the session between steps.
            ModalContext.checkCanceled(subMonitor);
            JSONObject workbookListObject = client
                    .downloadWorkbookList(subMonitor.newChild(5));
            // Built from the server's workbook list.
            remoteWorkingSet = new SeawindWorkingSet(workbookListObject);
            if (logSnapshots)
                System.out.println("[BEFORE SYNC] Remote: " //$NON-NLS-1$
                        + workbookListObject.toString(4));

            ModalContext.checkCanceled(subMonitor);
            JSONObject folderList = client
                    .downloadFolderList(subMonitor.newChild(5));
            // Remote folder tree, initialised against the remote working set.
            SeawindFolderManager remoteSFM = new SeawindFolderManager(
                    folderList);
            remoteSFM.init(remoteWorkingSet);
            if (logSnapshots)
                System.out.println("[BEFORE SYNC FOLDERS] Remote" //$NON-NLS-1$
                        + folderList.toString(4));
            ModalContext.checkCanceled(subMonitor);

            /* 从本地构造baseWorkingSet与localWorkingSet */
            subMonitor.subTask(SeawindMessages.SyncStatus_GatheringData);
            IStorage localStorage = library.getWorkingSet().getStorage();
            // Reads base.json, or uses an empty object when the file is missing.
            JSONObject baseObject = JSON.readOrCreateObject(
                    localStorage.getInputSource(), "base.json"); //$NON-NLS-1$
            baseWorkingSet = new SeawindWorkingSet(baseObject);
            baseWorkingSet.setDebugName("base working set"); //$NON-NLS-1$
            baseWorkingSet.setStorage(localStorage);
            baseWorkingSet.setPath("base.json"); //$NON-NLS-1$
            ModalContext.checkCanceled(subMonitor);

            SeawindWorkingSet localSnapshot;
            // Snapshot of the live library working set, taken under its lock. mergeLocalWorkingSet
            // compares the library against it to find edits made while jobs ran.
            synchronized (library.getWorkingSetLock()) {
                localSnapshot = new SeawindWorkingSet(
                        library.getWorkingSet().toJSON());
            }
            // The session modifies this second copy, so the snapshot stays as it was at the start.
            localWorkingSet = new SeawindWorkingSet(localSnapshot.toJSON());
            localWorkingSet.setDebugName("index working set"); //$NON-NLS-1$
            localWorkingSet.setStorage(localStorage);

            ModalContext.checkCanceled(subMonitor);

            IStorage folderStorage = library.getSeawindFolderManager()
                    .getStorage();
            // Base folder tree, read from folders_base.json or empty.
            SeawindFolderManager baseSFM = new SeawindFolderManager(
                    JSON.readOrCreateObject(folderStorage.getInputSource(),
                            "folders_base.json")); //$NON-NLS-1$
            baseSFM.setStorage(folderStorage);
            baseSFM.setPath("folders_base.json"); //$NON-NLS-1$
            baseSFM.init(baseWorkingSet);

            ModalContext.checkCanceled(subMonitor);

            if (logSnapshots) {
                System.out.println("[BEFORE SYNC FOLDERS] Local: " //$NON-NLS-1$
                        + library.getSeawindFolderManager().toString());
                System.out.println("[BEFORE SYNC FOLDERS] Base: " //$NON-NLS-1$
                        + baseSFM.toString());
            }
            ModalContext.checkCanceled(subMonitor);

            // Receives the three-way merge of the local, base and remote folder trees.
            SeawindFolder syncedFolder = SeawindFolderManager
                    .createRootFolder();
            SeawindFolderManager localSFM;

            // Under the folder lock, the live folder tree is copied and merged, and it is replaced
            // and saved when the merge changed it.
            synchronized (library.getSeawindFolderLock()) {
                SeawindFolderManager sfm = library.getSeawindFolderManager();
                JSONObject sfmJSON = sfm.getRootSeawindFolder().toJSON();
                localSFM = new SeawindFolderManager(sfmJSON);
                localSFM.setStorage(folderStorage);
                localSFM.init(localSnapshot);

                SeawindFolderManager.mergeFolders(
                        localSFM.getRootSeawindFolder(),
                        baseSFM.getRootSeawindFolder(),
                        remoteSFM.getRootSeawindFolder(), syncedFolder);
                boolean toChangeLocalFolders = !syncedFolder
                        .isSameWith(localSFM.getRootSeawindFolder());
                if (toChangeLocalFolders){
                    localSFM.replaceRoot(syncedFolder);
                    sfm.replaceRoot(syncedFolder);
                    sfm.save(subMonitor.newChild(1));
                }
            }
            // Fires library event 8 after the folder merge, whether or not the folders changed.
            library.fireLibraryEvent(8, null);

            // The merged tree is uploaded when it differs from the remote one. A false result ends
            // the session before any workbook is synced, reporting no uploads.
            boolean toUploadFolders = !syncedFolder
                    .isSameWith(remoteSFM.getRootSeawindFolder());
            if (toUploadFolders) {
                JSONObject uploadFolderResult = client.uploadFolderList(
                        subMonitor.newChild(1), syncedFolder.toJSON());
                boolean success = uploadFolderResult.optBoolean("result"); //$NON-NLS-1$
                if (!success)
                    return false;
            }

            // The base tree is updated and saved when it differs from the merged one.
            boolean toChangeBaseFolders = !syncedFolder
                    .isSameWith(baseSFM.getRootSeawindFolder());
            if (toChangeBaseFolders){
                baseSFM.replaceRoot(syncedFolder);
                baseSFM.save(subMonitor.newChild(1));
            }
            if (logSnapshots) {
                System.out.println("[AFTER SYNC FOLDERS] Base: " //$NON-NLS-1$
                        + baseSFM.toString());
                System.out.println("[AFTER SYNC FOLDERS] Index: " //$NON-NLS-1$
                        + localSFM.toString());
                System.out.println("[AFTER SYNC FOLDERS] Local: " //$NON-NLS-1$
                        + library.getSeawindFolderManager().toString());
            }

            boolean hasUploads = false;
            do {
                ModalContext.checkCanceled(subMonitor);
                if (logSnapshots) {
                    System.out.println("[BEFORE SYNC] Local: " //$NON-NLS-1$
                            + library.getWorkingSet().toString());
                    System.out.println("[BEFORE SYNC] Index: " //$NON-NLS-1$
                            + localWorkingSet.toString());
                    System.out.println("[BEFORE SYNC] Base:  " //$NON-NLS-1$
                            + baseWorkingSet.toString());
                }

                // 77 units per round: 5 after the comparison, 3 for the saves, 67 for the jobs,
                // and 2 for the saves after merging.
                subMonitor.setWorkRemaining(77);
                // Compares the three sets, updates base and local in place, and fills jobManager.
                syncWorkingSet();
                subMonitor.worked(5);
                ModalContext.checkCanceled(subMonitor);
                // The sync state, the library's working set and the base set are written before
                // any job runs, so flags such as resourceUploadUnfinished are saved while the jobs
                // work.
                syncConstraint.save(subMonitor.newChild(1));
                library.getWorkingSet().save(subMonitor.newChild(1));
                baseWorkingSet.save(subMonitor.newChild(1));

                library.setStatus(10);
                // Runs every job queued in this round. run empties the runner, so the next round
                // starts with no jobs.
                boolean jobHasUploads = jobManager.run(subMonitor.newChild(67));
                hasUploads = hasUploads || jobHasUploads;
                ModalContext.checkCanceled(subMonitor);
                /* Save the working set if changed by library operations */
                boolean hasLocalChanges;
                // Under the working-set lock, edits made in the library since the snapshot are
                // merged with the synced set, and the snapshot is retaken from the merged result.
                synchronized (library.getWorkingSetLock()) {
                    SeawindWorkingSet newWorkingSet = library.getWorkingSet();
                    hasLocalChanges = mergeLocalWorkingSet(newWorkingSet,
                            localSnapshot, localWorkingSet);
                    localSnapshot = new SeawindWorkingSet(
                            newWorkingSet.toJSON());
                    newWorkingSet.save(subMonitor.newChild(1));
                }
                baseWorkingSet.save(subMonitor.newChild(1));
                // No edits came in during the round, so the pass is done; otherwise another round
                // starts.
                if (!hasLocalChanges) {
                    break;
                }
                /*
                 * Download operations have been scheduled before local working
                 * set has been changed, here we reset the remote working set to
                 * the base working set to synchronize the changes again.
                 */
                remoteWorkingSet = new SeawindWorkingSet(
                        baseWorkingSet.toJSON());
            } while (true);

            if (logSnapshots) {
                System.out.println("[AFTER SYNC] Local: " //$NON-NLS-1$
                        + library.getWorkingSet().toString());
                System.out.println("[AFTER SYNC] Index: " //$NON-NLS-1$
                        + localWorkingSet.toString());
                System.out.println("[AFTER SYNC] Base:  " //$NON-NLS-1$
                        + baseWorkingSet.toString());
            }

            return hasUploads;
        }

        /**
         * Three-way merge of the live library set (newWorkingSet) with the snapshot taken before
         * the round (oldWorkingSet) and the synced result (syncedWorkingSet). Where the library
         * differs from the snapshot, the user's edit is copied into the synced set and reported.
         * Where it does not, the synced value is copied into the library. Returns whether any user
         * edit was found.
         */
        private boolean mergeLocalWorkingSet(SeawindWorkingSet newWorkingSet,
                SeawindWorkingSet oldWorkingSet,
                SeawindWorkingSet syncedWorkingSet) {
            boolean hasLocalChanges = false;
            List<SeawindWorkbook> newWorkbooks = new ArrayList<SeawindWorkbook>(
                    newWorkingSet.getWorkbooks());
            List<SeawindWorkbook> oldWorkbooks = new ArrayList<SeawindWorkbook>(
                    oldWorkingSet.getWorkbooks());
            List<SeawindWorkbook> syncedWorkbooks = new ArrayList<SeawindWorkbook>(
                    syncedWorkingSet.getWorkbooks());
            // Position in the library's order, used to place workbooks newly added to the synced
            // set.
            int workbookIndex = 0;
            for (SeawindWorkbook newWorkbook : newWorkbooks) {
                String workbookId = newWorkbook.getId();
                SeawindWorkbook oldWorkbook = oldWorkingSet
                        .findWorkbook(workbookId);
                SeawindWorkbook syncedWorkbook = syncedWorkingSet
                        .findWorkbook(workbookId);
                // A synced copy without storage borrows the library workbook's storage.
                if (syncedWorkbook != null
                        && syncedWorkbook.getStorage() == null) {
                    syncedWorkbook.setStorage(newWorkbook.getStorage());
                }
                // Not in the snapshot, so the user added it during the round. It is added to the
                // synced set at the same position, unless the sync already has it.
                if (oldWorkbook == null) {
                    hasLocalChanges = true;
                    if (syncedWorkbook == null) {
                        /* A new local workbook */
                        syncedWorkbook = new SeawindWorkbook(
                                newWorkbook.toJSON());
                        syncedWorkingSet.addWorkbook(syncedWorkbook);
                        syncedWorkingSet.moveWorkbook(syncedWorkbook,
                                workbookIndex);
                        ensureWorkbookStorage(syncedWorkbook);
                    } else {
                        /* Exists in both working sets */

                        syncedWorkbooks.remove(syncedWorkbook);
                    }
                    // The position is counted, and the detailed field merge is skipped for this
                    // new workbook.
                    workbookIndex++;
                    continue;
                }

                // Removed from the list of snapshot workbooks; whatever stays in that list was
                // deleted by the user.
                oldWorkbooks.remove(oldWorkbook);
                // The sync removed this workbook. An unchanged library copy is removed too; a
                // changed one is put back into the synced set.
                if (syncedWorkbook == null) {
                    /* Removed in the synced working set */
                    if (newWorkbook.isSameWith(oldWorkbook)) {
                        newWorkingSet.removeWorkbook(newWorkbook);
                        continue;
                    } else {
                        /* The workbook has been changed by other components */
                        hasLocalChanges = true;

                        syncedWorkbook = new SeawindWorkbook(
                                newWorkbook.toJSON());
                        syncedWorkingSet.addWorkbook(syncedWorkbook);
                        syncedWorkingSet.moveWorkbook(syncedWorkbook,
                                workbookIndex);
                        ensureWorkbookStorage(syncedWorkbook);
                    }
                } else {
                    /* Exists in both working sets */
                    syncedWorkbooks.remove(syncedWorkbook);
                }

                // The user did not touch the modification time, so the synced time is copied into
                // the library further down.
                boolean shouldUpdateModificationTime = (newWorkbook
                        .getModificationTime() == oldWorkbook
                                .getModificationTime());
                // For title and extensions revision, the user's change wins; otherwise the library
                // takes the synced value.
                if (!objectEquals(newWorkbook.getTitle(),
                        oldWorkbook.getTitle())) {
                    hasLocalChanges = true;
                    syncedWorkbook.setTitle(newWorkbook.getTitle());
                } else {
                    newWorkbook.setTitle(syncedWorkbook.getTitle());
                }

                if (!objectEquals(newWorkbook.getExtensionsRev(),
                        oldWorkbook.getExtensionsRev())) {
                    hasLocalChanges = true;
                    syncedWorkbook
                            .setExtensionsRev(newWorkbook.getExtensionsRev());
                } else {
                    newWorkbook.setExtensionsRev(
                            syncedWorkbook.getExtensionsRev());
                }

                List<SeawindSheet> newSheets = new ArrayList<>(
                        newWorkbook.getSheets());
                List<SeawindSheet> oldSheets = new ArrayList<>(
                        oldWorkbook.getSheets());
                List<SeawindSheet> syncedSheets = new ArrayList<>(
                        syncedWorkbook.getSheets());
                int sheetIndex = 0;

                // Sheets go through the same three-way merge as workbooks.
                for (SeawindSheet newSheet : newSheets) {
                    String sheetId = newSheet.getId();

                    SeawindSheet oldSheet = oldWorkbook.findSheet(sheetId);
                    SeawindSheet syncedSheet = syncedWorkbook
                            .findSheet(sheetId);
                    if (syncedSheet != null
                            && syncedSheet.getStorage() == null) {
                        syncedSheet.setStorage(newSheet.getStorage());
                    }
                    if (oldSheet == null) {
                        hasLocalChanges = true;
                        if (syncedSheet == null) {
                            syncedSheet = new SeawindSheet(newSheet.toJSON());
                            syncedWorkbook.addSheet(syncedSheet);
                            syncedWorkbook.moveSheet(syncedSheet, sheetIndex);
                            ensureSheetStorage(syncedSheet);
                        } else {
                            syncedSheets.remove(syncedSheet);
                        }

                        sheetIndex++;
                        continue;
                    }
                    oldSheets.remove(oldSheet);
                    if (syncedSheet == null) {
                        if (newSheet.isSameWith(oldSheet)) {
                            newWorkbook.removeSheet(newSheet);
                            continue;
                        } else {
                            hasLocalChanges = true;
                            syncedSheet = new SeawindSheet(newSheet.toJSON());
                            syncedWorkbook.addSheet(syncedSheet);
                            syncedWorkbook.moveSheet(syncedSheet, sheetIndex);
                            ensureSheetStorage(syncedSheet);
                        }
                    } else {
                        syncedSheets.remove(syncedSheet);
                    }

                    if (!objectEquals(newSheet.getTitle(),
                            oldSheet.getTitle())) {
                        hasLocalChanges = true;
                        syncedSheet.setTitle(newSheet.getTitle());
                    } else {
                        newSheet.setTitle(syncedSheet.getTitle());
                    }
                    // Before revisions are compared, the synced sheet's hashed files are moved
                    // into its revision directory, which covers revisions just assigned by
                    // uploads.
                    ensureSheetContent(syncedSheet.getStorage(),
                            syncedSheet.getRev());
                    if (!objectEquals(newSheet.getRev(), oldSheet.getRev())) {
                        hasLocalChanges = true;
                        syncedSheet.setRev(newSheet.getRev());
                    } else {
                        newSheet.setRev(syncedSheet.getRev());
                    }

                    sheetIndex++;
                }

                // Sheets in the snapshot but gone from the library were deleted by the user, so
                // they are removed from the synced workbook.
                for (SeawindSheet oldSheet : oldSheets) {
                    hasLocalChanges = true;
                    String sheetId = oldSheet.getId();
                    SeawindSheet syncedSheet = syncedWorkbook
                            .findSheet(sheetId);
                    if (syncedSheet != null) {
                        syncedWorkbook.removeSheet(syncedSheet);
                        syncedSheets.remove(syncedSheet);
                    }
                }
                /* In syncedSheets are remote sheets */
                for (SeawindSheet syncedSheet : syncedSheets) {
                    // Sheets left in syncedSheets were added by the sync and are copied into the
                    // library workbook.
                    SeawindSheet newSheet = new SeawindSheet(
                            syncedSheet.toJSON());
                    newWorkbook.addSheet(newSheet);
                    ensureSheetStorage(newSheet);
                }
                // The library workbook takes the synced sheet order.
                newWorkbook.reorderSheets(syncedWorkbook.getSheetOrder());

                if (shouldUpdateModificationTime) {
                    /**
                     * Prevent local update time from changing when no changes
                     * have been made
                     */
                    newWorkbook.setModificationTime(syncedWorkbook.getModificationTime());
                }

                workbookIndex++;
            }

            // Workbooks the user deleted during the round are removed from the synced set.
            for (SeawindWorkbook oldWorkbook : oldWorkbooks) {
                hasLocalChanges = true;
                String workbookId = oldWorkbook.getId();
                SeawindWorkbook syncedWorkbook = syncedWorkingSet
                        .findWorkbook(workbookId);
                if (syncedWorkbook != null) {
                    syncedWorkingSet.removeWorkbook(syncedWorkbook);
                    syncedWorkbooks.remove(syncedWorkbook);
                }
            }

            // Workbooks added by the sync are copied into the library set.
            for (SeawindWorkbook syncedWorkbook : syncedWorkbooks) {
                SeawindWorkbook newWorkbook = new SeawindWorkbook(
                        syncedWorkbook.toJSON());
                newWorkingSet.addWorkbook(newWorkbook);
                ensureWorkbookStorage(newWorkbook);
            }

            return hasLocalChanges;

        }

        /**
         * Fills the three work lists and walks them in a fixed order: remote workbooks first, then
         * base entries no remote workbook matched, then local entries that neither matched.
         */
        private void syncWorkingSet() throws IOException {
            remoteWorkbooks = new ArrayList<>(remoteWorkingSet.getWorkbooks());
            localWorkbooks = new ArrayList<>(localWorkingSet.getWorkbooks());
            baseWorkbooks = new ArrayList<>(baseWorkingSet.getWorkbooks());
            loopRemoteWorkbooks();
            loopBaseWorkbooks();
            loopLocalWorkbooks();
        }

        private void loopRemoteWorkbooks() throws IOException {
            // Target position. Base and local entries are moved to the remote workbook's index, so
            // all three sets share the server's order.
            int index = 0;
            for (Iterator<SeawindWorkbook> remoteWorkbookIt = remoteWorkbooks
                    .iterator(); remoteWorkbookIt.hasNext();) {
                remoteWorkbook = (SeawindWorkbook) remoteWorkbookIt.next();
                workbookId = remoteWorkbook.getId();
                localWorkbook = localWorkingSet.findWorkbook(workbookId);
                baseWorkbook = baseWorkingSet.findWorkbook(workbookId);
                // No local copy. If a base entry exists, the user deleted the workbook and the
                // deletion is sent. If not, the workbook is new on the server and is copied into
                // base, local and the library.
                if (localWorkbook == null) {
                    /*
                     * This means local workbook is missing, either by an update
                     * from another component or accidental or intentional
                     * deletion.
                     */
                    if (baseWorkbook != null) {
                        // If a modification has happened to the workbook that
                        // was previously deleted, it is supposed that the
                        // user intentionally deleted the workbook, so that
                        // we should upload the deletion request to the server
                        // and let the server resolve the conflicts.
                        jobManager.schedule(
                                new RemoveWorkbookFromRemote(baseWorkbook,
                                        baseWorkingSet),
                                workbookId);
                        baseWorkbooks.remove(baseWorkbook);
                        continue;
                    }
                    /* 直接copy remote中的文件信息 */
                    baseWorkbook = new SeawindWorkbook(remoteWorkbook.toJSON());
                    // The copies are placed at the remote index, and the local copy is flagged
                    // newFileDownloadUnfinished until its job group finishes.
                    baseWorkingSet.addWorkbook(baseWorkbook);
                    baseWorkingSet.moveWorkbook(baseWorkbook, index);

                    localWorkbook = new SeawindWorkbook(
                            remoteWorkbook.toJSON());
                    localWorkingSet.addWorkbook(localWorkbook);
                    localWorkingSet.moveWorkbook(localWorkbook, index);

                    SyncState syncState = new SyncState(new JSONObject());
                    syncState.newFileDownloadUnfinished = true;
                    // Registered before syncWorkbook, which queues the downloads for the new
                    // workbook.
                    syncConstraint.register(localWorkbook.getId(), syncState);

                    addPendingWorkbookToLocal(localWorkbook);
                    syncWorkbook();
                    index++;
                } else {
                    // Present locally. A missing base is rebuilt from the remote copy, and both
                    // copies are moved into place and taken off the work lists before syncWorkbook
                    // compares them.
                    if (baseWorkbook == null) {
                        /* Missing in base, copy it from remote */
                        baseWorkbook = new SeawindWorkbook(
                                remoteWorkbook.toJSON());
                        baseWorkingSet.addWorkbook(baseWorkbook);
                    }
                    baseWorkingSet.moveWorkbook(baseWorkbook, index);
                    baseWorkbooks.remove(baseWorkbook);

                    localWorkingSet.moveWorkbook(localWorkbook, index);
                    localWorkbooks.remove(localWorkbook);
                    addPendingWorkbookToLocal(localWorkbook);
                    syncWorkbook();
                    index++;
                }
            }
        }

        /**
         * Base entries left here have no remote counterpart, so the server no longer has them.
         */
        private void loopBaseWorkbooks() {
            for (SeawindWorkbook baseWorkbook : baseWorkbooks) {
                SeawindWorkbook localWorkbook = localWorkingSet
                        .findWorkbook(baseWorkbook.getId());
                // Missing locally as well, so only the base entry remains and it is dropped.
                if (localWorkbook == null) {
                    /* 文件未在remoteWorkingSet中找到,其远程已被删除 */
                    /* 同步删除base中的文件 */
                    baseWorkingSet.removeWorkbook(baseWorkbook);
                } else {
                    // A local copy that differs from base was edited and is uploaded again as a
                    // new workbook, unless it is flagged conflicting. One that still equals base
                    // is removed locally.
                    if (!localWorkbook.isSameWith(baseWorkbook)) {
                        SyncState syncStateOfConflicting = syncConstraint
                                .getSyncState(localWorkbook.getId());
                        if (syncStateOfConflicting != null
                                && syncStateOfConflicting.conflicting) {
                            continue;
                        }
                        /* 未在远端找到匹配的文件,在本地发生了变化,向远端上传文件 */
                        jobManager.schedule(
                                new AddWorkbookToRemote(localWorkbook,
                                        baseWorkingSet, remoteWorkingSet),
                                localWorkbook.getId());
                    } else {
                        baseWorkingSet.removeWorkbook(baseWorkbook);
                        localWorkingSet.removeWorkbook(localWorkbook);
                    }
                    // Taken off the list, so loopLocalWorkbooks does not schedule it again.
                    localWorkbooks.remove(localWorkbook);
                }
            }
        }

        /**
         * Local workbooks matched by neither remote nor base are new and are uploaded, except
         * those flagged conflicting.
         */
        private void loopLocalWorkbooks() {
            for (SeawindWorkbook localWorkbook : localWorkbooks) {
                SyncState syncStateOfConflicting = syncConstraint
                        .getSyncState(localWorkbook.getId());
                if (syncStateOfConflicting != null
                        && syncStateOfConflicting.conflicting) {
                    continue;
                }
                jobManager.schedule(
                        new AddWorkbookToRemote(localWorkbook, baseWorkingSet,
                                remoteWorkingSet),
                        localWorkbook.getId());
            }
        }

        /**
         * Syncs the workbook the cursor points at: attachments, then metadata, then sheets, then
         * the closing jobs. Any step can schedule HandleSheetConflicting, whose constructor flags
         * the workbook conflicting, so the flag is rechecked after each step and the rest is
         * skipped once it is set.
         */
        private void syncWorkbook() throws IOException {
            ensureWorkbookStorage(localWorkbook);
            SyncState syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                return;
            }
            // Compared with the count at the end, to see whether this workbook needed any job.
            int jobCountBeforeSync = jobManager.size();

            /*----------determine resources to upload---------------------*/
            boolean modificationTimeChanged = (baseWorkbook
                    .getModificationTime() != localWorkbook
                            .getModificationTime());
            // The modification-time difference was taken before anything changes. The attachment
            // upload is queued first in the group, ahead of the content jobs. A file that is too
            // large sets the error on the ref and stops the workbook for this round without
            // scheduling anything.
            Set<String> resourcesToUpload = collectResourcesToUpload(
                    localWorkbook);
            if (resourcesToUpload.isEmpty() == false) {
                if (checkResourcesToUpload(resourcesToUpload)) {
                    jobManager.schedule(
                            new UploadResources(resourcesToUpload,
                                    localWorkbook.getId()),
                            workbookId);
                } else {
                    /* resource size exceeds the limitation */
                    synchronized (library.getWorkingSetLock()) {
                        SeawindWorkbookRef workbookRef = library
                                .findWorkbookRefById(workbookId);
                        if (workbookRef != null) {
                            workbookRef.setSyncError(
                                    SeawindMessages.SyncError_LargeAttachment);
                        }
                    }
                    return;
                }
            } else {
                // Clears a stale resourceUploadUnfinished flag when there is nothing left to
                // upload.
                SyncState syncStateForResourceUpload = syncConstraint
                        .getSyncState(workbookId);
                if (syncStateForResourceUpload != null
                        && syncStateForResourceUpload.resourceUploadUnfinished) {
                    syncStateForResourceUpload.resourceUploadUnfinished = false;

                    if (syncStateForResourceUpload.isNone())
                        syncConstraint.unregister(workbookId);
                }
            }
            /*-----------------------end---------------------------------*/

            /*-----------if not modified by uploading resources--------------*/
            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                return;
            }

            // Queues the workbook-level changes and returns what it sends, which decides how the
            // sheet order is handled below.
            JSONObject updates = syncWorkbookMetaInfo();

            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                return;
            }
            /*------------------------endif---------------------------*/

            remoteSheets = new ArrayList<SeawindSheet>(
                    remoteWorkbook.getSheets());
            // Work lists for the sheet loops, which run in the same remote, base, local order as
            // the workbook loops.
            baseSheets = new ArrayList<SeawindSheet>(baseWorkbook.getSheets());
            localSheets = new ArrayList<SeawindSheet>(
                    localWorkbook.getSheets());

            loopRemoteSheets();
            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting)
                return;

            loopBaseSheets();
            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting)
                return;

            loopLocalSheets();
            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting)
                return;

            // When no sheet order is being uploaded, base and local take the remote order. When
            // one is, ModifyRemoteWorkbook applies the server's reply instead.
            if (updates == null || updates.has("sheetOrder") //$NON-NLS-1$
                    == false) {/* 同步sheetOrder */
                List<String> sheetOrder = remoteWorkbook.getSheetOrder();
                baseWorkbook.reorderSheets(sheetOrder);
                localWorkbook.reorderSheets(sheetOrder);
            }

            int jobCountAfterSync = jobManager.size();
            // For example, 4 jobs before and 6 after gives true.
            boolean hasSyncJobs = jobCountBeforeSync != jobCountAfterSync;
            // A local modification time that differed from base is kept, by passing -1, when jobs
            // were scheduled. Otherwise base and local take the remote time.
            ISyncRunnable finishSync = new FinishWorkbookSync(localWorkbook,
                    baseWorkbook, (modificationTimeChanged && hasSyncJobs) ? -1
                            : remoteWorkbook.getModificationTime());
            // With jobs scheduled, attachment discovery is queued after them so it sees the
            // downloaded content, and the finishing job goes last.
            if (hasSyncJobs) {
                jobManager.schedule(
                        new DownloadResourcesForWorkbook(localWorkbook),
                        workbookId);
                jobManager.schedule(finishSync, workbookId);
            } else {
                /* 获取新文件的resources */
                Set<String> resourcesToDownload = collectResourcesToDownload(
                        localWorkbook);
                // Without other jobs, missing attachments are collected now. When there are none,
                // the finishing step runs directly instead of being queued.
                if (resourcesToDownload.isEmpty() == false) {
                    markWorkbookAsDownloading(workbookId);
                    jobManager.schedule(
                            new DownloadResources(resourcesToDownload,
                                    localWorkbook.getId()),
                            workbookId);
                    jobManager.schedule(finishSync, workbookId);
                } else {
                    try {
                        // FinishWorkbookSync does not use its monitor, so null is passed.
                        finishSync.run(null);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Builds the title and sheet-order changes and detects an extensions conflict. It queues
         * ModifyRemoteWorkbook when there is something to send, and otherwise takes the remote
         * title and extensions revision, queuing an extensions download when that revision's file
         * is missing.
         */
        private JSONObject syncWorkbookMetaInfo() {
            JSONObject changes = new JSONObject();
            boolean shouldUploadTitle = !objectEquals(baseWorkbook.getTitle(),
                    localWorkbook.getTitle());
            if (shouldUploadTitle) {
                changes.put("title", //$NON-NLS-1$
                        localWorkbook.getTitle());
            }

            // Sheet orders are compared as lists using equals.
            List<String> newSheetOrder = localWorkbook.getSheetOrder();
            List<String> baseSheetOrder = baseWorkbook.getSheetOrder();
            boolean shouldUploadSheetOrder = !objectEquals(baseSheetOrder,
                    newSheetOrder);
            if (shouldUploadSheetOrder) {
                JSONArray sheetOrderArray = new JSONArray();
                for (String sheetId : newSheetOrder)
                    sheetOrderArray.put(sheetId);
                changes.put("sheetOrder", sheetOrderArray); //$NON-NLS-1$
            }
            SyncState syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);

            String changedExtensionsHash = localWorkbook
                    .getExtensionsRevAsContentHash();
            String baseExtensionsRev = baseWorkbook.getExtensionsRev();
            // Locally edited extensions conflict when a base revision exists and the remote
            // revision has moved away from it, for example base e2 against remote e3.
            if (changedExtensionsHash != null) {
                String remoteExtensionsRev = remoteWorkbook.getExtensionsRev();
                if (baseExtensionsRev != null
                        && !baseExtensionsRev.equals(remoteExtensionsRev)) {
                    if (syncStateOfConflicting != null
                            && syncStateOfConflicting.conflicting) {
                        /* remoteSheet变为conflict状态 */
                        return changes;
                    }
                    /*
                     * 远端有改动，本地也有改动，直接将更新同时反映在本地与remote，并且将文件状态设为SYNC
                     * CONFLICT
                     */
                    jobManager.schedule(
                            new HandleSheetConflicting(localWorkingSet,
                                    baseWorkingSet, remoteWorkingSet,
                                    remoteWorkbook),
                            workbookId);
                }
            }

            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                /* remoteSheet变为conflict状态 */
                return changes;
            }

            // Queued when the change object is not empty or there are edited extensions to send.
            if (changes.length() > 0 || changedExtensionsHash != null)
                jobManager.schedule(new ModifyRemoteWorkbook(changes,
                        remoteWorkbook, localWorkbook, baseWorkbook,
                        changedExtensionsHash, baseExtensionsRev,
                        localWorkingSet, baseWorkingSet, remoteWorkingSet,
                        jobManager, conflictedWorkbookIds),
                        workbookId);

            // An unchanged local title takes the remote one.
            if (!shouldUploadTitle) {/* 同步title */
                baseWorkbook.setTitle(remoteWorkbook.getTitle());
                localWorkbook.setTitle(remoteWorkbook.getTitle());
            }
            // With no local extension edits, base and local take the remote extensions revision.
            // Its file is downloaded into revs/<rev>/extensions.json if missing.
            if (changedExtensionsHash == null
                    && remoteWorkbook.getExtensionsRev() != null) {
                IStorage extensionsStorage = localWorkbook.getStorage();
                IInputSource extensionsSource = extensionsStorage
                        .getInputSource();
                baseWorkbook.setExtensionsRev(remoteWorkbook.getExtensionsRev());
                localWorkbook
                        .setExtensionsRev(remoteWorkbook.getExtensionsRev());
                String extensionsPath = EncodingUtils.format(
                        "revs/%s/extensions.json", localWorkbook //$NON-NLS-1$
                                .getExtensionsRev());
                if (!extensionsSource.hasEntry(extensionsPath)) {
                    jobManager.schedule(
                            new DownloadExtensions(workbookId, extensionsPath,
                                    extensionsStorage,
                                    remoteWorkbook.getExtensionsHash()),
                            workbookId);
                }
            }

            return changes;
        }

        /**
         * Same three cases as loopRemoteWorkbooks, applied to the current workbook's sheets, with
         * the conflict flag checked before each sheet.
         */
        private void loopRemoteSheets() throws IOException {
            int index = 0;
            for (Iterator<SeawindSheet> remoteSheetIt = remoteSheets
                    .iterator(); remoteSheetIt.hasNext();) {
                SyncState syncStateOfConflicting = syncConstraint
                        .getSyncState(workbookId);
                if (syncStateOfConflicting != null
                        && syncStateOfConflicting.conflicting) {
                    return;
                }
                remoteSheet = remoteSheetIt.next();
                sheetId = remoteSheet.getId();

                localSheet = localWorkbook.findSheet(sheetId);
                baseSheet = baseWorkbook.findSheet(sheetId);
                // No local sheet. If a base entry exists, the sheet was deleted locally and the
                // deletion is sent. If not, the sheet is new on the server and is copied into base
                // and local.
                if (localSheet == null) {
                    /*
                     * This means local sheet is missing, either by an update
                     * from another component or accidental or intentional
                     * deletion.
                     */
                    if (baseSheet != null) {
                        /* Remove sheet from remote workbook */
                        jobManager.schedule(
                                new RemoveSheetFromRemote(baseWorkbook,
                                        baseSheet),
                                workbookId);
                        baseSheets.remove(baseSheet);
                        continue;
                    }

                    /* 直接copy remote中的文件信息 */
                    baseSheet = new SeawindSheet(remoteSheet.toJSON());
                    baseWorkbook.addSheet(baseSheet);
                    baseWorkbook.moveSheet(baseSheet, index);

                    localSheet = new SeawindSheet(remoteSheet.toJSON());
                    localWorkbook.addSheet(localSheet);
                    localWorkbook.moveSheet(localSheet, index);
                    syncSheet();
                    index++;
                } else {
                    if (baseSheet == null) {
                        /* Missing in base, copy it from remote */
                        baseSheet = new SeawindSheet(remoteSheet.toJSON());
                        baseWorkbook.addSheet(baseSheet);
                        baseWorkbook.moveSheet(baseSheet, index);
                    }
                    // Base and local are moved to the remote index and taken off the work lists
                    // before syncSheet runs.
                    baseWorkbook.moveSheet(baseSheet, index);
                    baseSheets.remove(baseSheet);

                    localWorkbook.moveSheet(localSheet, index);
                    localSheets.remove(localSheet);
                    syncSheet();
                    index++;
                }
            }
        }

        /**
         * Base sheets left here are gone from the server. Each is dropped when also gone locally,
         * uploaded as a new sheet when edited locally, and removed locally when unchanged.
         */
        private void loopBaseSheets() {
            for (SeawindSheet baseSheet : baseSheets) {
                SeawindSheet localSheet = localWorkbook
                        .findSheet(baseSheet.getId());
                if (localSheet == null) {
                    /* 文件未在remoteWorkingSet中找到,其远程已被删除 */
                    /* 同步删除base中的文件 */
                    baseWorkbook.removeSheet(baseSheet);
                } else {
                    if (!localSheet.isSameWith(baseSheet)) {
                        /* 未在远端找到匹配的文件,在本地发生了变化,向远端上传文件 */
                        jobManager.schedule(
                                new AddSheetToRemote(localSheet,
                                        baseWorkbook),
                                workbookId);
                    } else {
                        localWorkbook.removeSheet(localSheet);
                    }
                    localSheets.remove(localSheet);
                }
            }
        }

        /**
         * Sheets found only locally are new and are uploaded.
         */
        private void loopLocalSheets() {
            for (SeawindSheet localSheet : localSheets) {
                jobManager.schedule(
                        new AddSheetToRemote(localSheet, baseWorkbook),
                        workbookId);
            }
        }

        /**
         * Syncs the sheet the cursor points at. A pending content hash marks local content edits,
         * which conflict when the remote revision differs from the base revision, for example base
         * r3 against remote r4. Otherwise title and content changes are sent with
         * ModifyRemoteSheet. Without local content edits, any missing content, preview and
         * thumbnail of the remote revision are downloaded.
         */
        private void syncSheet() throws IOException {
            ensureSheetStorage(localSheet);
            SyncState syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                return;
            }
            String changedContentHash = localSheet.getRevAsContentHash();
            String baseRev = baseSheet.getRev();
            if (changedContentHash != null) {
                String remoteRev = remoteSheet.getRev();
                // A null base revision, as for a sheet never synced, cannot conflict.
                if (baseRev != null && !baseRev.equals(remoteRev)) {
                    if (syncStateOfConflicting != null
                            && syncStateOfConflicting.conflicting) {
                        /* remoteSheet变为conflict状态 */
                        return;
                    }
                    /*
                     * 远端有改动，本地也有改动，直接将更新同时反映在本地与remote，并且将文件状态设为SYNC
                     * CONFLICT
                     */
                    jobManager.schedule(
                            new HandleSheetConflicting(localWorkingSet,
                                    baseWorkingSet, remoteWorkingSet,
                                    remoteWorkbook),
                            workbookId);
                }
            }
            syncStateOfConflicting = syncConstraint
                    .getSyncState(workbookId);
            if (syncStateOfConflicting != null
                    && syncStateOfConflicting.conflicting) {
                /* remoteSheet变为conflict状态 */
                return;
            }

            boolean shouldUploadTitle = !objectEquals(baseSheet.getTitle(),
                    localSheet.getTitle());
            // Queued when the title changed or new content is waiting.
            if (shouldUploadTitle || changedContentHash != null) {
                jobManager.schedule(new ModifyRemoteSheet(remoteWorkbook,
                        localSheet, baseSheet, shouldUploadTitle,
                        changedContentHash, baseRev,
                        localSheet.getStorage(), localWorkingSet,
                        baseWorkingSet, remoteWorkingSet, jobManager,
                        conflictedWorkbookIds),
                        workbookId);
            }
            // An unchanged local title takes the remote one.
            if (!shouldUploadTitle) {/* 同步title */
                baseSheet.setTitle(remoteSheet.getTitle());
                localSheet.setTitle(remoteSheet.getTitle());
            }
            IStorage sheetStorage = localSheet.getStorage();
            IInputSource source = sheetStorage.getInputSource();

            /* 将remoteSheet的内容全部下载 */
            if (changedContentHash == null) {
                // Files are fetched into revs/<remote rev>/ only when they are not already
                // present.
                String contentPath = EncodingUtils.format("revs/%s/content.json", //$NON-NLS-1$
                        remoteSheet.getRev());
                if (!source.hasEntry(contentPath)) {
                    jobManager.schedule(
                            new DownloadSheetContent(workbookId, remoteSheet,
                                    baseSheet, localSheet, contentPath,
                                    localSheet.getStorage()),
                            workbookId);
                }
                String previewPath = EncodingUtils.format("revs/%s/preview.png", //$NON-NLS-1$
                        remoteSheet.getRev());
                if (!source.hasEntry(previewPath)) {
                    jobManager.schedule(
                            new DownloadSheetPreviewImage(workbookId,
                                    localSheet, previewPath,
                                    localSheet.getStorage()),
                            workbookId);
                }
                String thumbnailPath = EncodingUtils.format("revs/%s/thumbnail.png", //$NON-NLS-1$
                        remoteSheet.getRev());
                if (!source.hasEntry(thumbnailPath)) {
                    jobManager.schedule(
                            new DownloadSheetThumbnailImage(workbookId,
                                    localSheet, thumbnailPath,
                                    localSheet.getStorage()),
                            workbookId);
                }
            }
        }

    }

    /**
     * Downloads a sheet's preview image into the given path. A 404 is logged and ignored; other
     * HTTP errors fail the job. The job is skipped while the workbook's attachment upload is
     * unfinished.
     */
    private class DownloadSheetPreviewImage implements ISyncRunnable {

        private final String workbookId;

        private final SeawindSheet sheet;

        private final String previewPath;

        private final IStorage targetStorage;

        public DownloadSheetPreviewImage(String workbookId, SeawindSheet sheet,
                String previewPath, IStorage targetStorage) {
            this.workbookId = workbookId;
            this.sheet = sheet;
            this.previewPath = previewPath;
            this.targetStorage = targetStorage;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DownloadingSheetPreviewImage_withSheetName,
                    getTitle(sheet)));
            try {
                // The download gets 10 of the 100 units.
                client.downloadSheetPreviewImage(subMonitor.newChild(10),
                        workbookId, sheet.getId(),
                        targetStorage.getOutputTarget(), previewPath);
            } catch (HttpException e) {
                if (e.getCode() == 404) {
                    SeawindUIPlugin.log("Failed to download sheet preview image"
                            + e.getStatus());
                } else {
                    throw e;
                }
            }
        }

        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }

    }

    /**
     * Downloads a sheet's thumbnail image into the given path, with the same 404 handling and skip
     * rule as the preview download.
     */
    private class DownloadSheetThumbnailImage implements ISyncRunnable {

        private final String workbookId;

        private final SeawindSheet sheet;

        private final String thumbnailPath;

        private final IStorage targetStorage;

        public DownloadSheetThumbnailImage(String workbookId, SeawindSheet sheet,
                String previewPath, IStorage targetStorage) {
            this.workbookId = workbookId;
            this.sheet = sheet;
            this.thumbnailPath = previewPath;
            this.targetStorage = targetStorage;
        }

        @Override
        public boolean hasUploads() {
            return false;
        }

        @Override
        public void run(IProgressMonitor monitor)
                throws IOException, InterruptedException {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            subMonitor.subTask(NLS.bind(
                    SeawindMessages.SyncStatus_DownloadingSheetPreviewImage_withSheetName,
                    getTitle(sheet)));
            try {
                client.downloadSheetThumbnailImage(subMonitor.newChild(10),
                        workbookId, sheet.getId(),
                        targetStorage.getOutputTarget(), thumbnailPath);
            } catch (HttpException e) {
                if (e.getCode() == 404) {
                    SeawindUIPlugin.log("Failed to download sheet thumbnail image"
                            + e.getStatus());
                } else {
                    throw e;
                }
            }
        }

        @Override
        public boolean canExecute() {
            boolean canExecute = true;
            SyncState syncState = syncConstraint.getSyncState(workbookId);
            if (syncState != null && syncState.resourceUploadUnfinished) {
                canExecute = false;
            }
            return canExecute;
        }

    }

}
