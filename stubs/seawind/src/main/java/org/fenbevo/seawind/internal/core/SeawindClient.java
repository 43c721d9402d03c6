// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.net.Field;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.http.HttpRequest;
import org.fenbevo.core.net.http.IResponseHandler;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.json.JSONObject;

/**
 * The cloud service's client. Each call is one HTTP request to the service at the address of the
 * system property "org.fenbevo.seawind.url" (default http://127.0.0.1:8380/), with the user's
 * token; replies are JSON objects. Files and their hashes are written with a hash side file
 * ("<entry>.hash") beside each entry.
 */
public class SeawindClient {

    /**
     * A file that a request names is missing from the local storage.
     */
    public static class MissingFileException extends HttpException {

        private static final long serialVersionUID = 1L;

        public MissingFileException(String entry) {
            super(null, 0, "Missing file: " + entry, null); //$NON-NLS-1$
        }

    }

    private final String baseURL = System.getProperty("org.fenbevo.seawind.url", //$NON-NLS-1$
            "http://127.0.0.1:8380/"); //$NON-NLS-1$

    private String userName;

    private String token;

    private boolean debugging;

    public SeawindClient() {
    }

    /**
     * Prints each request.
     */
    public void debug() {
        debugging = true;
    }

    public void grantAuthorization(String userName, String token) {
        this.userName = userName;
        this.token = token;
    }

    public void revokeAuthorization() {
        this.userName = null;
        this.token = null;
    }

    public boolean isAuthorized() {
        return token != null;
    }

    private HttpRequest request(String method, String path, HttpEntity body,
            IResponseHandler handler) throws HttpException {
        if (debugging)
            System.out.println("[SEAWIND] " + method + " " + path); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            return new HttpRequest(new URL(baseURL + path), method,
                    Map.of("Authorization", "Token " + userName + ":" + token), body, null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    handler);
        } catch (MalformedURLException e) {
            throw new HttpException(null, 0, e.getMessage(), e);
        }
    }

    /**
     * @return the reply's JSON object ({} for an empty reply)
     */
    private JSONObject call(IProgressMonitor monitor, String method, String path, HttpEntity body)
            throws HttpException, InterruptedException {
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        request(method, path, body, (m, r, entity) -> entity.writeTo(reply)).execute(monitor);
        String text = new String(reply.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private void download(IProgressMonitor monitor, String path, final IOutputTarget target,
            final String entry) throws HttpException, InterruptedException {
        try {
            request("GET", path, null, (m, r, entity) -> writeEntityTo(entity, target, entry)) //$NON-NLS-1$
                    .execute(monitor);
        } catch (HttpException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpException(null, 0, e.getMessage(), e);
        }
    }

    /**
     * The fields as a multipart/form-data body.
     */
    private static HttpEntity multipart(final FieldSet fields) {
        final String boundary = "----seawind" + System.nanoTime(); //$NON-NLS-1$
        return new HttpEntity() {
            public void writeTo(OutputStream output) throws IOException {
                for (Field field : fields) {
                    String type = field.value instanceof HttpEntity
                            ? ((HttpEntity) field.value).getContentType() : "text/plain"; //$NON-NLS-1$
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" //$NON-NLS-1$ //$NON-NLS-2$
                            + field.name + "\"; filename=\"" + field.name //$NON-NLS-1$
                            + "\"\r\nContent-Type: " + type + "\r\n\r\n") //$NON-NLS-1$ //$NON-NLS-2$
                                    .getBytes(StandardCharsets.UTF_8));
                    if (field.value instanceof HttpEntity)
                        ((HttpEntity) field.value).writeTo(output);
                    else
                        output.write(String.valueOf(field.value).getBytes(StandardCharsets.UTF_8));
                    output.write("\r\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
                }
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            public String getContentType() {
                return "multipart/form-data; boundary=" + boundary; //$NON-NLS-1$
            }
        };
    }

    public JSONObject downloadUserInfo(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return call(monitor, "GET", "user", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public JSONObject downloadWorkbookList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return call(monitor, "GET", "workbooks", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public JSONObject downloadFolderList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return call(monitor, "GET", "folders", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public JSONObject uploadFolderList(IProgressMonitor monitor, JSONObject folders)
            throws HttpException, InterruptedException {
        return call(monitor, "PUT", "folders", new JSONEntity(folders)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public JSONObject uploadWorkbook(IProgressMonitor monitor, String workbookId,
            JSONObject workbook, FieldSet files) throws HttpException, InterruptedException {
        FieldSet fields = new FieldSet().add("workbook.json", new JSONEntity(workbook)); //$NON-NLS-1$
        if (files != null) {
            for (Field field : files)
                fields.add(field.name, field.value);
        }
        return call(monitor, "POST", EncodingUtils.format("workbooks/%s", workbookId), //$NON-NLS-1$ //$NON-NLS-2$
                multipart(fields));
    }

    public JSONObject deleteWorkbook(IProgressMonitor monitor, String workbookId)
            throws HttpException, InterruptedException {
        return call(monitor, "DELETE", EncodingUtils.format("workbooks/%s", workbookId), null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Adds a sheet's content and preview (either may be null) to the files of a workbook upload.
     */
    public void addSheetFiles(FieldSet files, String sheetId, HttpEntity content,
            HttpEntity preview) {
        if (content != null)
            files.add(EncodingUtils.format("sheets/%s/content.json", sheetId), content); //$NON-NLS-1$
        if (preview != null)
            files.add(EncodingUtils.format("sheets/%s/preview.png", sheetId), preview); //$NON-NLS-1$
    }

    public JSONObject uploadSheet(IProgressMonitor monitor, String workbookId, String sheetId,
            JSONObject sheet, HttpEntity content, HttpEntity preview)
            throws HttpException, InterruptedException {
        FieldSet fields = new FieldSet().add("sheet.json", new JSONEntity(sheet)); //$NON-NLS-1$
        if (content != null)
            fields.add("content.json", content); //$NON-NLS-1$
        if (preview != null)
            fields.add("preview.png", preview); //$NON-NLS-1$
        return call(monitor, "POST", //$NON-NLS-1$
                EncodingUtils.format("workbooks/%s/sheets/%s", workbookId, sheetId), //$NON-NLS-1$
                multipart(fields));
    }

    public JSONObject deleteSheet(IProgressMonitor monitor, String workbookId, String sheetId,
            String baseRev) throws HttpException, InterruptedException {
        return call(monitor, "DELETE", EncodingUtils.format("workbooks/%s/sheets/%s?rev=%s", //$NON-NLS-1$ //$NON-NLS-2$
                workbookId, sheetId, baseRev), null);
    }

    public void downloadSheetContent(IProgressMonitor monitor, String workbookId, String sheetId,
            IOutputTarget target, String path, String hash)
            throws HttpException, InterruptedException {
        download(monitor, EncodingUtils.format("workbooks/%s/sheets/%s/content.json", workbookId, //$NON-NLS-1$
                sheetId), target, path);
    }

    public void downloadSheetPreviewImage(IProgressMonitor monitor, String workbookId,
            String sheetId, IOutputTarget target, String path)
            throws HttpException, InterruptedException {
        download(monitor, EncodingUtils.format("workbooks/%s/sheets/%s/preview.png", workbookId, //$NON-NLS-1$
                sheetId), target, path);
    }

    public void downloadSheetThumbnailImage(IProgressMonitor monitor, String workbookId,
            String sheetId, IOutputTarget target, String path)
            throws HttpException, InterruptedException {
        download(monitor, EncodingUtils.format("workbooks/%s/sheets/%s/thumbnail.png", //$NON-NLS-1$
                workbookId, sheetId), target, path);
    }

    public void downloadWorkbookExtensions(IProgressMonitor monitor, String workbookId,
            IOutputTarget target, String path, String hash)
            throws HttpException, InterruptedException {
        download(monitor, EncodingUtils.format("workbooks/%s/extensions.json", workbookId), //$NON-NLS-1$
                target, path);
    }

    public void uploadResources(IProgressMonitor monitor, Set<String> hashes, IInputSource source)
            throws HttpException, InterruptedException {
        FieldSet fields = new FieldSet();
        for (String hash : hashes) {
            if (!source.hasEntry(hash))
                throw new MissingFileException(hash);
            fields.add(hash, new StorageEntryEntity(source, hash));
        }
        call(monitor, "POST", "resources", multipart(fields)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void downloadResource(IProgressMonitor monitor, String hash, IOutputTarget target)
            throws HttpException, InterruptedException {
        download(monitor, EncodingUtils.format("resources/%s", hash), target, hash); //$NON-NLS-1$
    }

    /**
     * @return the entry of the hash side file that belongs to the entry
     */
    public static String toHashPath(String path) {
        return path + ".hash"; //$NON-NLS-1$
    }

    /**
     * Writes the entity to the entry and its hash to the entry's hash side file.
     */
    public static void writeEntityTo(HttpEntity entity, IOutputTarget target, String path)
            throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        entity.writeTo(data);
        OutputStream output = target.openEntryStream(path);
        try {
            data.writeTo(output);
        } finally {
            output.close();
        }
        writeText(hash(data.toByteArray()), target, toHashPath(path));
    }

    /**
     * @return the hash of the entry's content, or null when the entry is missing
     */
    public static String getFileHash(IInputSource source, String path) throws IOException {
        if (path == null || !source.hasEntry(path))
            return null;
        InputStream input = source.openEntryStream(path);
        try {
            return hash(input.readAllBytes());
        } finally {
            input.close();
        }
    }

    static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) //$NON-NLS-1$
                hex.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeText(String text, IOutputTarget target, String path)
            throws IOException {
        OutputStream output = target.openEntryStream(path);
        try {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            output.close();
        }
    }

    public static String readText(IInputSource source, String path) throws IOException {
        InputStream input = source.openEntryStream(path);
        try {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

}
