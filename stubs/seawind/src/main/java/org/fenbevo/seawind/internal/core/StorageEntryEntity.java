// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.net.http.HttpEntity;

/**
 * An entry of a storage as a request body; a ".json" entry is sent as JSON.
 */
public class StorageEntryEntity extends HttpEntity {

    private final IInputSource source;

    private final String entry;

    public StorageEntryEntity(IInputSource source, String entry) {
        this.source = source;
        this.entry = entry;
    }

    public void writeTo(OutputStream output) throws IOException {
        InputStream input = source.openEntryStream(entry);
        try {
            input.transferTo(output);
        } finally {
            input.close();
        }
    }

    public String getContentType() {
        return entry.endsWith(".json") ? "application/json" : "application/octet-stream"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

}
