// Host stand-in: the image of a marker. The stand-in has no marker art: each marker image is a
// blank placeholder of the asked size.
package org.fenbevo.ui.util;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.fenbevo.core.marker.IMarker;

public class MarkerImageDescriptor extends ImageDescriptor {

    private static final int DEFAULT_SIZE = 16;

    private final String markerId;

    private final int width;

    private final int height;

    private MarkerImageDescriptor(IMarker marker, int width, int height) {
        this.markerId = marker == null ? null : marker.getId();
        this.width = width;
        this.height = height;
    }

    public static ImageDescriptor createFromMarker(IMarker marker) {
        return createFromMarker(marker, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /**
     * The marker may be <code>null</code>.
     */
    public static ImageDescriptor createFromMarker(IMarker marker, int width, int height) {
        return new MarkerImageDescriptor(marker, width, height);
    }

    @Override
    public ImageData getImageData(int zoom) {
        ImageData data = new ImageData(width * zoom / 100, height * zoom / 100, 24,
                new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.transparentPixel = 0;
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MarkerImageDescriptor))
            return false;
        MarkerImageDescriptor other = (MarkerImageDescriptor) obj;
        return Objects.equals(markerId, other.markerId) && width == other.width
                && height == other.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(markerId, width, height);
    }

}
