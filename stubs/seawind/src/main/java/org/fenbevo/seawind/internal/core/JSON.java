// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes JSON objects as UTF-8 entries of a storage.
 */
public class JSON {

    /** Indents what is written, for reading by eye. */
    public static boolean DEBUG = false;

    private JSON() {
    }

    public static JSONObject readObject(IInputSource source, String path) throws IOException {
        InputStream input = source.openEntryStream(path);
        try {
            return new JSONObject(new JSONTokener(new String(input.readAllBytes(),
                    StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Not a JSON object: " + path, e); //$NON-NLS-1$
        } finally {
            input.close();
        }
    }

    /**
     * @return the object, or an empty one when the entry is missing
     */
    public static JSONObject readOrCreateObject(IInputSource source, String path)
            throws IOException {
        if (!source.hasEntry(path))
            return new JSONObject();
        return readObject(source, path);
    }

    public static void writeObject(JSONObject object, IOutputTarget target, String path)
            throws IOException {
        OutputStream output = target.openEntryStream(path);
        try {
            output.write((DEBUG ? object.toString(4) : object.toString())
                    .getBytes(StandardCharsets.UTF_8));
        } finally {
            output.close();
        }
    }

}
