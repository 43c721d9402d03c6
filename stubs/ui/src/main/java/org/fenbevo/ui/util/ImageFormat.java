// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.util;

import org.eclipse.swt.SWT;

/**
 * The image formats that the image exporter writes, with their SWT image loader types.
 */
public enum ImageFormat {

    PNG(SWT.IMAGE_PNG);

    private final int swtFormat;

    private ImageFormat(int swtFormat) {
        this.swtFormat = swtFormat;
    }

    public int getSWTFormat() {
        return swtFormat;
    }

}
