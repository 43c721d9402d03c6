// Host stand-in: the marker image provider of the host's workbook model.
package org.fenbevo.core.internal.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerResource;
import org.fenbevo.core.marker.IMarkerResourceProvider;

/**
 * Reads the image of a marker from the entry of its resource path in the input source and writes
 * it to the same entry of the output target.
 */
public class MarkerResourceProvider implements IMarkerResourceProvider {

    private final IInputSource inputSource;

    private final IOutputTarget outputTarget;

    /**
     * @param outputTarget
     *            where images are written, or <code>null</code> for read-only images
     */
    public MarkerResourceProvider(IInputSource inputSource, IOutputTarget outputTarget) {
        this.inputSource = inputSource;
        this.outputTarget = outputTarget;
    }

    public IMarkerResource getMarkerResource(IMarker marker) {
        final String path = marker.getResourcePath();
        return new IMarkerResource() {

            public InputStream getInputStream() throws IOException {
                return inputSource.openEntryStream(path);
            }

            public OutputStream getOutputStream() throws IOException {
                if (outputTarget == null)
                    throw new IOException("Read-only marker image: " + path); //$NON-NLS-1$
                return outputTarget.openEntryStream(path);
            }
        };
    }

}
