/*
 * Simulates the Seawind service client against a local storage instead of the network, answering
 * every server call by reading or writing JSON and file entries in a per-user storage view.
 * grantAuthorization creates that view, so it must be called before any data method. Workbook and
 * sheet metadata live in one "workbooks.json" working set; each mutating method reads it, edits it
 * in memory and writes it back whole, while file bodies go to revision folders such as
 * "revs/<rev>/content.json". Most calls first sleep to imitate latency. Missing records become 404
 * HttpExceptions and storage or JSON failures become 500s, while quota checks read a "user.json"
 * record that is created with defaults on first access.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.io.PrefixedStorage;
import org.fenbevo.core.net.Field;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.SeawindClient;
import org.fenbevo.seawind.internal.core.SeawindHttpException;
import org.fenbevo.seawind.internal.core.StorageEntryEntity;

public class MockedSeawindClient extends SeawindClient {

    /**
     * Base latency in milliseconds handed to Thread.sleep; calls that carry file bodies wait three
     * times as long, 3 * 700 = 2100 ms.
     */
    private static final int SIMULATED_NETWORK_DELAY = 700;

    /**
     * Revision given to new sheets and to a workbook's first extensions upload; increaseRev parses
     * revisions as base-10 integers, so this "1" is followed by "2", "3" and so on.
     */
    private static final String FIRST_REV = "1"; //$NON-NLS-1$

    /**
     * Unscoped storage from the constructor, kept so that each grantAuthorization can build a
     * fresh per-user view over it.
     */
    private IStorage rootStorage;

    /**
     * Per-user view, null while unauthorized; every data method dereferences it, so they all
     * depend on a prior grantAuthorization.
     */
    private IStorage storage;

    /**
     * Starts unauthorized: the per-user storage stays null until grantAuthorization supplies a
     * username.
     */
    public MockedSeawindClient(IStorage storage) {
        this.rootStorage = storage;
        this.storage = null;
    }

    @Override
    public boolean isAuthorized() {
        // Authorization is judged only by whether the per-user storage exists; the token passed to
        // grantAuthorization is never inspected here.
        return storage == null ? false : true;
    }

    @Override
    public void grantAuthorization(String username, String token) {
        // Superclass bookkeeping runs first, then the root storage is wrapped with the username
        // plus a slash as prefix, so user "u1" gets "u1/" in front of every entry this client
        // touches.
        super.grantAuthorization(username, token);
        this.storage = new PrefixedStorage(rootStorage, username + "/"); //$NON-NLS-1$
    }

    @Override
    public void revokeAuthorization() {
        super.revokeAuthorization();
        // Clearing the per-user view makes isAuthorized report false again.
        this.storage = null;
    }

    @Override
    public JSONObject downloadUserInfo(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        // Waits the simulated delay, then returns the stored user record or a freshly created
        // default one.
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        return getUserInfo();
    }

    /**
     * Returns the parsed "user.json" when it exists. Otherwise it builds a default with a 1 GiB
     * quota (1024 * 1024 * 1024 = 1073741824 bytes), zero usage and the cloud flag set, then
     * stores and returns it, so later calls read the same record. Read or write failures become a
     * 500 HttpException that carries no cause.
     */
    private JSONObject getUserInfo() throws HttpException {
        String path = "user.json"; //$NON-NLS-1$
        if (storage.getInputSource().hasEntry(path)) {
            try {
                return JSON.readObject(storage.getInputSource(), path);
            } catch (IOException e) {
                throw new HttpException(null, 500, "Internal Server Error", //$NON-NLS-1$
                        null);
            }
        } else {
            JSONObject object = new JSONObject()
                    .put("capacity_max", 1024L * 1024 * 1024) //$NON-NLS-1$
                    .put("capacity_used", 0L) //$NON-NLS-1$
                    .put("cloud_actived", true); //$NON-NLS-1$
            try {
                // Persisting the default means the next call takes the read branch instead of
                // rebuilding the record.
                JSON.writeObject(object, storage.getOutputTarget(), path);
            } catch (IOException e) {
                throw new HttpException(null, 500, "Internal Server Error", //$NON-NLS-1$
                        null);
            }
            return object;
        }
    }

    /**
     * The email, code and token arguments are not consulted: the user record is loaded or created
     * through getUserInfo, written back to "user.json" unchanged, and returned.
     */
    public JSONObject activate(IProgressMonitor monitor, String email,
            String code, String token) throws HttpException,
            InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        String path = "user.json"; //$NON-NLS-1$
        JSONObject object = getUserInfo();
        try {
            JSON.writeObject(object, storage.getOutputTarget(), path);
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", //$NON-NLS-1$
                    null);
        }
        return object;
    }

    @Override
    public JSONObject downloadWorkbookList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        try {
            // The whole working set object is returned, so callers see its "workbooks" array
            // together with its top-level "modificationTime".
            return readWorkingSet();
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject downloadFolderList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        // No simulated delay here; the folder list is kept in its own "folders/folders.json"
        // entry, apart from the workbook working set.
        try {
            return JSON.readOrCreateObject(storage.getInputSource(),
                    "folders/folders.json"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject uploadFolderList(IProgressMonitor monitor,
            JSONObject folderObject) throws HttpException, InterruptedException {
        try {
            // The same object is written twice, first as "folders/folders.json" and then as a
            // second copy under "folders/folders_base.json"; a failure on the first write skips
            // the second.
            JSON.writeObject(folderObject, storage.getOutputTarget(),
                    "folders/folders.json"); //$NON-NLS-1$
            JSON.writeObject(folderObject, storage.getOutputTarget(),
                    "folders/folders_base.json"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
        // The reply is a fixed acknowledgement {"result": true}, not the stored list.
        return new JSONObject().put("result", true); //$NON-NLS-1$
    }

    public JSONObject downloadWorkbook(IProgressMonitor monitor, String id)
            throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);

        try {
            JSONObject workingSetObj = readWorkingSet();

            // optJSONArray yields null when no workbook was ever stored; findById treats null as
            // no match, so an empty working set answers 404.
            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            JSONObject workbookObj = findById(workbooks, id);
            if (workbookObj == null)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            return workbookObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject uploadWorkbook(IProgressMonitor monitor, String id,
            JSONObject workbookObj, FieldSet files) throws HttpException,
            InterruptedException {
        // A call with files waits 2100 ms and a metadata-only call waits 700 ms.
        if (files != null) {
            Thread.sleep(SIMULATED_NETWORK_DELAY * 3);
        } else {
            Thread.sleep(SIMULATED_NETWORK_DELAY);
        }

        // Quota check: rejects with a 403 wrapped in SeawindHttpException with code 4301 only when
        // usage strictly exceeds the maximum, so usage equal to the maximum still passes; the
        // default record (0 of 1073741824) passes.
        JSONObject user = getUserInfo();
        long capacity_used = user.getLong("capacity_used"); //$NON-NLS-1$
        long capacity_max = user.getLong("capacity_max"); //$NON-NLS-1$
        if (capacity_used > capacity_max) {
            throw new SeawindHttpException(new HttpException(null, 403,
                    "Forbidden", null), //$NON-NLS-1$
                    4301, "Storage Full", //$NON-NLS-1$
                    "You exceeds storage capacity", new JSONObject()); //$NON-NLS-1$
        }

        // A null body still creates or updates the workbook entry, identified only by its id.
        if (workbookObj == null)
            workbookObj = new JSONObject().put("id", id); //$NON-NLS-1$

        try {
            // latestRev stays FIRST_REV throughout this method; it names the revision folder for
            // uploaded sheet files and stamps the sheets of a newly added workbook below.
            String latestRev = FIRST_REV;

            // Fields whose names start with "sheets/" are stored with a revision folder inserted
            // before the file name. For example, "sheets/abc/content.json" becomes
            // "workbooks/<id>/sheets/abc/revs/1/content.json". "extensions.json" is stored below,
            // under the workbook's next extensions revision; other fields are skipped.
            HttpEntity extensions = null;
            if (files != null) {
                // Sheet files are written relative to "workbooks/<id>/", which the revision path
                // from the loop is appended to.
                IStorage workbookStorage = new PrefixedStorage(storage,
                        EncodingUtils.format("workbooks/%s/", id)); //$NON-NLS-1$
                IOutputTarget output = workbookStorage.getOutputTarget();

                for (Field field : files) {
                    // The extensions entity is only held here and written further down, once the
                    // working set reveals which extensions revision comes next; the cast expects
                    // that field's value to be an HttpEntity.
                    if ("extensions.json".equals(field.name)) //$NON-NLS-1$
                        extensions = (HttpEntity) field.value;
                    if (field.name.startsWith("sheets/")) { //$NON-NLS-1$
                        // index + 1 keeps the trailing slash inside parent, so parent, the
                        // "revs/1/" segment and the name join without extra separators.
                        int index = field.name.lastIndexOf('/');
                        String parent = field.name.substring(0, index + 1);
                        String name = field.name.substring(index + 1);
                        String path = parent
                                + EncodingUtils.format("revs/%s/", latestRev) + name; //$NON-NLS-1$

                        // Each stream is closed in the finally block, so the entry is closed even
                        // when writeTo or write throws.
                        OutputStream stream = output.openEntryStream(path);
                        try {
                            if (field.value instanceof HttpEntity) {
                                ((HttpEntity) field.value).writeTo(stream);
                            } else {
                                // Values that are not entities are stored as the bytes of their
                                // toString form in the platform default charset.
                                stream.write(field.value.toString().getBytes());
                            }
                        } finally {
                            stream.close();
                        }
                    }
                }
            }

            // The working set is read only after all files are written, so a failure while writing
            // files leaves "workbooks.json" as it was.
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            JSONObject resultObj = findById(workbooks, id);
            // The current extensions revision is captured before merging, because the request
            // object may carry its own "extensions" key, which the merge loop would copy over the
            // stored one.
            String extensionsRev = resultObj == null ? null
                    : getExtensionsRev(resultObj);
            if (resultObj != null) {
                // Existing workbook: a shallow merge in which each request key replaces the stored
                // value, so a request "sheets" array replaces the stored array as a whole, while
                // keys the request omits are kept.
                for (String key : workbookObj.keySet()) {
                    resultObj.put(key, workbookObj.get(key));
                }
            } else {
                // New workbook: the request object itself becomes the stored entry, and the array
                // is created if this is the first workbook.
                resultObj = workbookObj;

                if (workbooks == null) {
                    workbooks = new JSONArray();
                    workingSetObj.put("workbooks", workbooks); //$NON-NLS-1$
                }
                JSONArray sheets = resultObj.optJSONArray("sheets"); //$NON-NLS-1$
                if (sheets != null) {
                    // Each sheet of a new workbook is stamped with revision "1", matching the
                    // folder its files were written to above.
                    for (int i = 0; i < sheets.length(); i++) {
                        JSONObject sheetObj = sheets.getJSONObject(i);
                        sheetObj.put("rev", latestRev); //$NON-NLS-1$
                    }
                }

                // Re-reading the value with getLong stores it as a long; a non-numeric value
                // throws JSONException and ends in a 500.
                if (workbookObj.has("modificationTime")) { //$NON-NLS-1$
                    resultObj.put("modificationTime", workbookObj //$NON-NLS-1$
                            .getLong("modificationTime")); //$NON-NLS-1$
                }

                workbooks.put(resultObj);

            }

            if (extensions != null) {
                // The first extensions upload gets "1" and later ones increment the stored
                // revision, e.g. "3" becomes "4"; files of earlier revisions stay where they were.
                extensionsRev = extensionsRev == null ? FIRST_REV
                        : increaseRev(extensionsRev);
                OutputStream stream = storage.getOutputTarget().openEntryStream(
                        EncodingUtils.format("workbooks/%s/revs/%s/extensions.json", //$NON-NLS-1$
                                id, extensionsRev));
                try {
                    extensions.writeTo(stream);
                } finally {
                    stream.close();
                }
                // Whatever "extensions" object the request carried is replaced by one holding only
                // the new revision.
                resultObj.put("extensions", //$NON-NLS-1$
                        new JSONObject().put("rev", extensionsRev)); //$NON-NLS-1$
            }

            // The working set is stamped and written back last; the returned object is the same
            // instance that was stored in it.
            workingSetObj.put("modificationTime", System.currentTimeMillis()); //$NON-NLS-1$
            storeWorkingSet(workingSetObj);

            return resultObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject deleteWorkbook(IProgressMonitor monitor, String id)
            throws HttpException, InterruptedException {
        // Waits before looking anything up, so a missing workbook also takes the full delay before
        // its 404.
        Thread.sleep(SIMULATED_NETWORK_DELAY);

        try {
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            // Only the working-set entry is removed; nothing in this method deletes the files
            // stored under "workbooks/<id>/".
            int index = indexOfId(workbooks, id);
            if (index < 0)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            JSONObject deletedWorkbookObj = workbooks.getJSONObject(index);
            workbooks.remove(index);

            workingSetObj.put("modificationTime", System.currentTimeMillis()); //$NON-NLS-1$
            storeWorkingSet(workingSetObj);

            // The removed entry is returned as it was stored, including its sheets array.
            return deletedWorkbookObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    public JSONObject downloadSheet(IProgressMonitor monitor, String workbookId,
            String sheetId) throws HttpException, InterruptedException {
        // Two-level lookup: a missing workbook or a missing sheet inside it both answer 404, and
        // the stored sheet entry is returned as is.
        Thread.sleep(SIMULATED_NETWORK_DELAY);

        try {
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            JSONObject workbookObj = findById(workbooks, workbookId);
            if (workbookObj == null)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$

            JSONArray sheets = workbookObj.optJSONArray("sheets"); //$NON-NLS-1$
            JSONObject sheetObj = findById(sheets, sheetId);
            if (sheetObj == null)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$

            return sheetObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject uploadSheet(IProgressMonitor monitor, String workbookId,
            String sheetId, JSONObject sheetObj, HttpEntity content,
            HttpEntity thumbnail) throws HttpException, InterruptedException {
        // Either body makes the call wait 2100 ms; a metadata-only call waits 700 ms.
        if (content != null || thumbnail != null) {
            Thread.sleep(SIMULATED_NETWORK_DELAY * 3);
        } else {
            Thread.sleep(SIMULATED_NETWORK_DELAY);
        }

        // Same quota rule as uploadWorkbook: only usage strictly above the maximum is rejected,
        // with code 4301.
        JSONObject user = getUserInfo();
        long capacity_used = user.getLong("capacity_used"); //$NON-NLS-1$
        long capacity_max = user.getLong("capacity_max"); //$NON-NLS-1$
        if (capacity_used > capacity_max) {
            throw new SeawindHttpException(new HttpException(null, 403,
                    "Forbidden", null), //$NON-NLS-1$
                    4301, "Storage Full", //$NON-NLS-1$
                    "You exceeds storage capacity", new JSONObject()); //$NON-NLS-1$
        }

        // A null body still creates or updates the sheet entry under the given id.
        if (sheetObj == null)
            sheetObj = new JSONObject().put("id", sheetId); //$NON-NLS-1$

        // The nested prefixes give "workbooks/<workbookId>/sheets/<sheetId>/", so the relative
        // path "revs/2/content.json" resolves beneath that sheet.
        IStorage storageOfWorkbook = new PrefixedStorage(storage,
                EncodingUtils.format("workbooks/%s/", workbookId)); //$NON-NLS-1$
        IStorage storageOfSheet = new PrefixedStorage(storageOfWorkbook,
                EncodingUtils.format("sheets/%s/", sheetId)); //$NON-NLS-1$

        try {
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            JSONObject workbookObj = findById(workbooks, workbookId);
            // The parent workbook must already exist; unlike uploadWorkbook, this method never
            // creates one.
            if (workbookObj == null)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$

            JSONArray sheets = workbookObj.optJSONArray("sheets"); //$NON-NLS-1$
            JSONObject resultSheetObj = findById(sheets, sheetId);

            if (resultSheetObj != null) {
                // An existing sheet must hold a "rev"; if it is missing, getString throws
                // JSONException, which becomes a 500.
                String latestRev = resultSheetObj.getString("rev"); //$NON-NLS-1$

                // Content updates follow optimistic concurrency. A missing base revision gives 400
                // and a stale one gives 409, e.g. stored "3" and request "2" yield "Conflict:
                // Request base = 2, Server base = 3". A match bumps the revision to "4" and writes
                // revs/4/content.json.
                if (content != null) {
                    String requestRev = sheetObj.optString("rev", null); //$NON-NLS-1$
                    if (requestRev == null)
                        throw new HttpException(null, 400, "Bad Request", null); //$NON-NLS-1$

                    if (!requestRev.equals(latestRev))
                        throw new HttpException(
                                null,
                                409,
                                "Conflict: Request base = " + requestRev + ", Server base = " + latestRev, null); //$NON-NLS-1$ //$NON-NLS-2$

                    latestRev = increaseRev(latestRev);
                    // The new revision is put into the request object so that the merge loop below
                    // copies it into the stored sheet.
                    sheetObj.put("rev", latestRev); //$NON-NLS-1$
                    OutputStream output = storageOfSheet.getOutputTarget()
                            .openEntryStream(EncodingUtils.format(
                                    "revs/%s/content.json", latestRev)); //$NON-NLS-1$
                    try {
                        content.writeTo(output);
                    } finally {
                        output.close();
                    }
                }
                // With content, the thumbnail lands in the new revision folder; without content it
                // goes into the current revision's folder and replaces that revision's preview.
                if (thumbnail != null) {
                    OutputStream output = storageOfSheet.getOutputTarget()
                            .openEntryStream(EncodingUtils.format(
                                    "revs/%s/preview.png", latestRev)); //$NON-NLS-1$
                    try {
                        thumbnail.writeTo(output);
                    } finally {
                        output.close();
                    }
                }
                // Shallow merge: request keys overwrite the stored sheet's keys, and keys the
                // request omits are kept.
                for (String key : sheetObj.keySet()) {
                    resultSheetObj.put(key, sheetObj.get(key));
                }
            } else {
                // New sheet: any "rev" in the request is overwritten with "1" and the id is forced
                // to sheetId, while a supplied creationTime is kept.
                String latestRev = FIRST_REV;

                resultSheetObj = sheetObj;
                resultSheetObj.put("id", sheetId); //$NON-NLS-1$
                if (!resultSheetObj.has("creationTime")) //$NON-NLS-1$
                    resultSheetObj.put("creationTime", System //$NON-NLS-1$
                            .currentTimeMillis());
                resultSheetObj.put("rev", latestRev); //$NON-NLS-1$
                // The sheets array is created when this is the workbook's first sheet.
                if (sheets == null) {
                    sheets = new JSONArray();
                    workbookObj.put("sheets", sheets); //$NON-NLS-1$
                }
                sheets.put(resultSheetObj);

                // A new sheet's content, when sent, is written at revision "1".
                OutputStream output;
                if (content != null) {
                    output = storageOfSheet.getOutputTarget().openEntryStream(
                            EncodingUtils.format("revs/%s/content.json", latestRev)); //$NON-NLS-1$
                    try {
                        content.writeTo(output);
                    } finally {
                        output.close();
                    }
                }
                if (thumbnail != null) {
                    output = storageOfSheet.getOutputTarget().openEntryStream(
                            EncodingUtils.format("revs/%s/preview.png", latestRev)); //$NON-NLS-1$
                    try {
                        thumbnail.writeTo(output);
                    } finally {
                        output.close();
                    }
                }
            }

            // Both the sheet and its parent workbook get the current time before the whole working
            // set is written back.
            resultSheetObj.put("modificationTime", System.currentTimeMillis()); //$NON-NLS-1$
            workbookObj
                    .put("modificationTime", System.currentTimeMillis()); //$NON-NLS-1$

            storeWorkingSet(workingSetObj);

            return resultSheetObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public JSONObject deleteSheet(IProgressMonitor monitor, String workbookId,
            String sheetId, String baseRev) throws HttpException,
            InterruptedException {
        // Unlike the other calls, the lookups and the write run before the simulated delay, which
        // comes only after storeWorkingSet succeeds.
        try {
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            int workbookIndex = indexOfId(workbooks, workbookId);
            if (workbookIndex < 0)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            JSONObject workbookObj = workbooks.getJSONObject(workbookIndex);
            JSONArray sheets = workbookObj.optJSONArray("sheets"); //$NON-NLS-1$
            int sheetIndex = indexOfId(sheets, sheetId);
            if (sheetIndex < 0)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            JSONObject deletedSheetObj = sheets.getJSONObject(sheetIndex);

            // Deletion requires the caller's base revision to equal the stored one; a null or
            // differing revision gives 400 here, where uploadSheet answers a mismatch with 409.
            if (baseRev == null || !baseRev.equals(deletedSheetObj.getString("rev"))) //$NON-NLS-1$
                throw new HttpException(null, 400, "Bad Request", null); //$NON-NLS-1$

            // Only the metadata entry is removed; the sheet's revision folders stay in storage.
            sheets.remove(sheetIndex);

            workbookObj.put("modificationTime", System.currentTimeMillis()); //$NON-NLS-1$

            storeWorkingSet(workingSetObj);

            Thread.sleep(SIMULATED_NETWORK_DELAY);
            // The parent workbook is returned with the sheet already removed and its timestamp
            // updated.
            return workbookObj;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public void downloadSheetContent(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget output,
            String path, String hash) throws HttpException,
            InterruptedException {
        // The hash argument plays no part; the file is chosen solely by the sheet's current
        // revision from the working set.
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        String rev = getLatestRev(workbookId, sheetId);

        String inputPath = EncodingUtils.format("revs/%s/content.json", rev); //$NON-NLS-1$

        IStorage storageOfWorkbook = new PrefixedStorage(storage,
                EncodingUtils.format("workbooks/%s/", workbookId)); //$NON-NLS-1$
        IStorage storageOfSheet = new PrefixedStorage(storageOfWorkbook,
                EncodingUtils.format("sheets/%s/", sheetId)); //$NON-NLS-1$

        // For revision "2" this reads
        // "workbooks/<workbookId>/sheets/<sheetId>/revs/2/content.json" and copies it to path in
        // the given output target.
        downloadSheetFile(storageOfSheet.getInputSource(), inputPath, output,
                path);
    }

    @Override
    public void downloadSheetPreviewImage(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget output,
            String path) throws HttpException, InterruptedException {
        // Same lookup as downloadSheetContent, but it serves the revision's "preview.png".
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        String rev = getLatestRev(workbookId, sheetId);

        String inputPath = EncodingUtils.format("revs/%s/preview.png", rev); //$NON-NLS-1$

        IStorage storageOfWorkbook = new PrefixedStorage(storage,
                EncodingUtils.format("workbooks/%s/", workbookId)); //$NON-NLS-1$
        IStorage storageOfSheet = new PrefixedStorage(storageOfWorkbook,
                EncodingUtils.format("sheets/%s/", sheetId)); //$NON-NLS-1$

        downloadSheetFile(storageOfSheet.getInputSource(), inputPath, output,
                path);
    }

    @Override
    public void downloadSheetThumbnailImage(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget output,
            String path) throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        String rev = getLatestRev(workbookId, sheetId);

        // Serves the same "revs/<rev>/preview.png" entry as downloadSheetPreviewImage, reaching
        // the sheet through one combined prefix instead of two nested ones.
        IStorage storageOfSheet = new PrefixedStorage(storage, EncodingUtils.format(
                "workbooks/%s/sheets/%s/", workbookId, sheetId)); //$NON-NLS-1$
        downloadSheetFile(storageOfSheet.getInputSource(),
                EncodingUtils.format("revs/%s/preview.png", rev), output, path); //$NON-NLS-1$
    }

    /**
     * Serves the extensions of the workbook's current extensions revision.
     */
    @Override
    public void downloadWorkbookExtensions(IProgressMonitor monitor,
            String workbookId, IOutputTarget output, String path, String hash)
            throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);
        JSONObject workbookObj;
        try {
            workbookObj = findById(readWorkingSet().optJSONArray("workbooks"), //$NON-NLS-1$
                    workbookId);
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
        // A missing workbook and a workbook that never received an extensions upload both answer
        // 404.
        String rev = workbookObj == null ? null : getExtensionsRev(workbookObj);
        if (rev == null)
            throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
        downloadSheetFile(storage.getInputSource(), EncodingUtils.format(
                "workbooks/%s/revs/%s/extensions.json", workbookId, rev), output, path); //$NON-NLS-1$
    }

    /**
     * Returns null when the workbook has no "extensions" object or that object has no "rev";
     * uploadWorkbook takes null as the cue to start at "1".
     */
    private static String getExtensionsRev(JSONObject workbookObj) {
        JSONObject extensions = workbookObj.optJSONObject("extensions"); //$NON-NLS-1$
        return extensions == null ? null : extensions.optString("rev", null); //$NON-NLS-1$
    }

    @Override
    public void downloadResource(IProgressMonitor monitor, String hash,
            IOutputTarget target) throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);

        // Resources are keyed by their hash under "resources/", and the same hash names both the
        // stored entry and the target entry.
        IStorage storageOfResources = new PrefixedStorage(storage,
                "resources/"); //$NON-NLS-1$
        try {
            FileUtils.transfer(storageOfResources.getInputSource(), hash,
                    target, hash);
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    @Override
    public void uploadResources(IProgressMonitor monitor, Set<String> hashes,
            IInputSource source) throws HttpException, InterruptedException {
        Thread.sleep(SIMULATED_NETWORK_DELAY);

        // Same quota rule as the upload methods: only usage strictly above the maximum is
        // rejected.
        JSONObject user = getUserInfo();
        long capacity_used = user.getLong("capacity_used"); //$NON-NLS-1$
        long capacity_max = user.getLong("capacity_max"); //$NON-NLS-1$
        if (capacity_used > capacity_max) {
            throw new SeawindHttpException(new HttpException(null, 403,
                    "Forbidden", null), //$NON-NLS-1$
                    4301, "Storage Full", //$NON-NLS-1$
                    "You exceeds storage capacity", new JSONObject()); //$NON-NLS-1$
        }
        // Each hash is copied from the source entry of that name; the first failing copy ends the
        // loop with a 500, and copies already made stay in storage.
        for (String hash : hashes) {
            IStorage storageOfResources = new PrefixedStorage(storage,
                    "resources/"); //$NON-NLS-1$
            try {
                FileUtils.transfer(source, hash,
                        storageOfResources.getOutputTarget(), hash);
            } catch (IOException e) {
                throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Existence is checked first so that a missing revision file answers 404 instead of a 500 from
     * a failed read.
     */
    private void downloadSheetFile(IInputSource input, String inputPath,
            IOutputTarget output, String outputPath) throws HttpException {
        if (!input.hasEntry(inputPath)) {
            throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
        }

        try {
            // The entry is wrapped as a StorageEntryEntity and handed to the superclass's
            // writeEntityTo, which writes it into the caller's target.
            writeEntityTo(new StorageEntryEntity(input, inputPath), output,
                    outputPath);
        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    /**
     * Resolves the sheet's current revision through the same two-level lookup as downloadSheet,
     * answering 404 when either level is missing and 500 when the sheet has no "rev".
     */
    private String getLatestRev(String workbookId, String sheetId)
            throws HttpException {
        try {
            JSONObject workingSetObj = readWorkingSet();

            JSONArray workbooks = workingSetObj.optJSONArray("workbooks"); //$NON-NLS-1$
            int index = indexOfId(workbooks, workbookId);
            if (index < 0)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            JSONObject workbookObj = workbooks.getJSONObject(index);
            JSONArray sheets = workbookObj.optJSONArray("sheets"); //$NON-NLS-1$
            index = indexOfId(sheets, sheetId);
            if (index < 0)
                throw new HttpException(null, 404, "Not Found", null); //$NON-NLS-1$
            JSONObject sheetObj = sheets.getJSONObject(index);

            String rev = sheetObj.getString("rev"); //$NON-NLS-1$
            return rev;

        } catch (IOException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new HttpException(null, 500, "Internal Server Error", e); //$NON-NLS-1$
        }
    }

    /**
     * Rewrites the whole working set; every mutating method calls this after editing the object it
     * got from readWorkingSet.
     */
    private void storeWorkingSet(JSONObject workingSetObj) throws IOException {
        JSON.writeObject(workingSetObj, storage.getOutputTarget(),
                "workbooks.json"); //$NON-NLS-1$
    }

    /**
     * Each call parses the stored entry anew, so edits to the returned object take effect only
     * when that same object is passed to storeWorkingSet.
     */
    private JSONObject readWorkingSet() throws IOException {
        return JSON.readOrCreateObject(storage.getInputSource(),
                "workbooks.json"); //$NON-NLS-1$
    }

    /**
     * Linear search by "id"; a null array yields null. Each element is cast to JSONObject and read
     * with getString, so an element without an id throws JSONException, and the id argument itself
     * must not be null.
     */
    private JSONObject findById(JSONArray objects, String id) {
        if (objects == null)
            return null;
        for (Object obj : objects) {
            JSONObject child = (JSONObject) obj;
            if (id.equals(child.getString("id"))) //$NON-NLS-1$
                return child;
        }
        return null;
    }

    /**
     * Same search as findById but returns the position that remove needs, or -1 when the array is
     * null or holds no match.
     */
    private int indexOfId(JSONArray objects, String id) {
        if (objects == null)
            return -1;
        for (int i = 0; i < objects.length(); i++) {
            JSONObject child = objects.getJSONObject(i);
            if (id.equals(child.getString("id"))) //$NON-NLS-1$
                return i;
        }
        return -1;
    }

    /**
     * Numeric increment on the string form, e.g. "9" gives "10". A non-numeric revision throws
     * NumberFormatException, which is neither IOException nor JSONException, so callers let it
     * through without turning it into an HttpException.
     */
    private String increaseRev(String rev) {
        int r = Integer.parseInt(rev, 10);
        return String.valueOf(r + 1);
    }

}
