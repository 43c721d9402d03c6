/*
 * Keeps a per-workbook record of unfinished or conflicting sync work and persists it as one JSON
 * file, syncState.json, in the given storage. The constructor loads that file into a map from
 * workbook id to SyncState. register and unregister change the map and rewrite the whole file each
 * time, and save can also be called directly with a progress monitor. SyncState converts itself to
 * and from up to three nested JSON objects: a copy made from a conflict, a new file from another
 * client, and the local file.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.json.JSONObject;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.MonitoredOutputTarget;
import org.fenbevo.seawind.internal.core.SSerializable;

public class SyncConstraint {

    private static final String STATES_JSON = "syncState.json"; //$NON-NLS-1$

    private IStorage storage;

    /**
     * Sync status of one workbook; each group of fields is written only when it holds something,
     * so an all-default state serializes to an empty object.
     */
    static class SyncState implements SSerializable {

        private static final String ATTR_RESOURCE_UPLOAD_UNFINISHED = "resourceUploadUnfinished"; //$NON-NLS-1$

        private static final String KEY_LOCAL_FILE = "localFile"; //$NON-NLS-1$

        private static final String ATTR_NEW_FILE_DOWNLOAD_UNFINISHED = "newFileDownloadUnfinished"; //$NON-NLS-1$

        private static final String KEY_NEW_FILE_GENERATED_BY_OTHER_CLIENT = "newFileGeneratedByOtherClient"; //$NON-NLS-1$

        private static final String ATTR_SHEETS_MAPPING = "sheetsMapping"; //$NON-NLS-1$

        private static final String ATTR_CONFLICT_SOURCE = "conflictSource"; //$NON-NLS-1$

        private static final String KEY_NEW_FILE_GENERATED_BY_CONFLICT = "newFileGeneratedByConflict"; //$NON-NLS-1$

        private static final String ATTR_CONFLICTING = "conflicting"; //$NON-NLS-1$

        /**
         * Set only for a workbook created from a conflict; together with sheetsMapping it forms
         * the conflict group.
         */
        String conflictSource;

        JSONObject sheetsMapping;

        boolean newFileDownloadUnfinished;

        boolean conflicting;

        boolean resourceUploadUnfinished;

        public SyncState(JSONObject json) {
            init(json);
        }

        /**
         * A missing group leaves its fields untouched, so a new object gets defaults. When the
         * conflict group exists but lacks its keys, conflictSource becomes the empty string
         * through optString and sheetsMapping an empty object, so isNone is then false.
         */
        void init(JSONObject json) {
            JSONObject newFileGeneratedByConflicteJsonObject = json
                    .optJSONObject(KEY_NEW_FILE_GENERATED_BY_CONFLICT);
            if (newFileGeneratedByConflicteJsonObject != null) {
                conflictSource = newFileGeneratedByConflicteJsonObject
                        .optString(ATTR_CONFLICT_SOURCE);
                sheetsMapping = newFileGeneratedByConflicteJsonObject
                        .optJSONObject(ATTR_SHEETS_MAPPING);
                if (sheetsMapping == null)
                    sheetsMapping = new JSONObject();
            }

            JSONObject newFileGeneratedByOtherClient = json
                    .optJSONObject(KEY_NEW_FILE_GENERATED_BY_OTHER_CLIENT);
            if (newFileGeneratedByOtherClient != null) {
                newFileDownloadUnfinished = newFileGeneratedByOtherClient
                        .optBoolean(ATTR_NEW_FILE_DOWNLOAD_UNFINISHED);
            }

            JSONObject localFileJsonObject = json
                    .optJSONObject(KEY_LOCAL_FILE);

            if (localFileJsonObject != null) {
                resourceUploadUnfinished = localFileJsonObject
                        .optBoolean(ATTR_RESOURCE_UPLOAD_UNFINISHED);

                conflicting = localFileJsonObject
                        .optBoolean(ATTR_CONFLICTING);
            }

        }

        /**
         * Example: conflicting true and resourceUploadUnfinished false give localFile
         * {conflicting: true, resourceUploadUnfinished: false}; both flags are written whenever
         * either one is true.
         */
        @Override
        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();

            if (conflictSource != null) {
                JSONObject newFileGeneratedByConflicteJsonObject = new JSONObject();
                newFileGeneratedByConflicteJsonObject.put(
                        ATTR_CONFLICT_SOURCE, conflictSource);
                newFileGeneratedByConflicteJsonObject.put(ATTR_SHEETS_MAPPING,
                        sheetsMapping);

                obj.put(KEY_NEW_FILE_GENERATED_BY_CONFLICT,
                        newFileGeneratedByConflicteJsonObject);
            }

            // The other-client group exists only while the flag is true, so a false flag drops it,
            // and reading that back gives false again.
            if (newFileDownloadUnfinished) {
                JSONObject newFileGeneratedByOtherClient = new JSONObject();
                newFileGeneratedByOtherClient.put(
                        ATTR_NEW_FILE_DOWNLOAD_UNFINISHED,
                        newFileDownloadUnfinished);
                obj.put(KEY_NEW_FILE_GENERATED_BY_OTHER_CLIENT,
                        newFileGeneratedByOtherClient);
            }

            if (conflicting || resourceUploadUnfinished) {
                JSONObject localFileJsonObject = new JSONObject();

                localFileJsonObject.put(ATTR_CONFLICTING,
                        conflicting);

                localFileJsonObject.put(ATTR_RESOURCE_UPLOAD_UNFINISHED,
                        resourceUploadUnfinished);

                obj.put(KEY_LOCAL_FILE, localFileJsonObject);

            }

            return obj;
        }

        /**
         * True when the state holds nothing worth keeping; right after reset, it is always true.
         */
        boolean isNone() {
            if (conflictSource == null && sheetsMapping == null
                    && !newFileDownloadUnfinished && !conflicting
                    && !resourceUploadUnfinished) {
                return true;
            }
            return false;
        }

        void reset() {
            conflictSource = null;
            sheetsMapping = null;
            newFileDownloadUnfinished = false;
            conflicting = false;
            resourceUploadUnfinished = false;
        }

    }

    /**
     * Changed only in the constructor, register and unregister; the latter two hold the instance
     * lock while changing it and saving.
     */
    private Map<String, SyncState> states = new HashMap<String, SyncState>();

    public SyncConstraint(IStorage storage) {
        this.storage = storage;

        // Each top-level key is a workbook id; a value that is not a JSON object becomes an
        // all-default SyncState instead of being dropped.
        JSONObject json = loadSyncStates();
        for (String workbookId : json.keySet()) {
            JSONObject stateJson = json.optJSONObject(workbookId);
            states.put(workbookId, new SyncState(stateJson == null
                    ? new JSONObject()
                    : stateJson));
        }
    }

    /**
     * Stores the given state object itself, so later changes to it reach the file on the next
     * save; each call rewrites the whole file.
     */
    public synchronized void register(final String workbookId,
            final SyncState state) {
        states.put(workbookId, state);
        save(null);
    }

    public synchronized void unregister(final String workbookId) {
        states.remove(workbookId);
        save(null);
    }

    /**
     * Returns the map's live key view, so it reflects later register and unregister calls.
     */
    public Set<String> getWorkbookIds() {
        return states.keySet();
    }

    public SyncState getSyncState(String workbookId) {
        return states.get(workbookId);
    }

    /**
     * A read failure is logged and gives an empty object, so construction continues with no
     * recorded states.
     */
    private JSONObject loadSyncStates() {
        try {
            return JSON.readOrCreateObject(storage.getInputSource(),
                    STATES_JSON);
        } catch (IOException e) {
            SeawindUIPlugin.log(e, e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Rebuilds the JSON from every state in the map and writes it through a MonitoredOutputTarget.
     * Cancellation and I/O failures are logged, not thrown, so callers cannot tell whether the
     * write succeeded; register and unregister pass a null monitor.
     */
    public void save(IProgressMonitor monitor) {
        if (storage == null)
            return;

        JSONObject json = new JSONObject();
        for (String workbookId : states.keySet()) {
            json.put(workbookId, states.get(workbookId).toJSON());
        }
        try {
            JSON.writeObject(json, new MonitoredOutputTarget(
                    storage.getOutputTarget(), monitor), STATES_JSON);
        } catch (OperationCanceledException e) {
            SeawindUIPlugin.log(e, e.getMessage());
        } catch (IOException e) {
            SeawindUIPlugin.log(e, e.getMessage());
        }
    }

}
