// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.geometry.Insets;

/**
 * How a gallery places its frames: alignments, spacings and margins.
 */
public class GalleryLayout {

    public final int majorAlignment;

    public final int minorAlignment;

    public final int majorSpacing;

    public final int minorSpacing;

    public final Insets margins;

    public GalleryLayout(int majorAlignment, int minorAlignment, int majorSpacing,
            int minorSpacing, Insets margins) {
        this.majorAlignment = majorAlignment;
        this.minorAlignment = minorAlignment;
        this.majorSpacing = majorSpacing;
        this.minorSpacing = minorSpacing;
        this.margins = margins;
    }

}
