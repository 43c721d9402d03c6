package org.fenbevo.core.internal.gallery;

import java.net.URL;

/**
 * One clip art image of a gallery group.
 */
public interface IGalleryItem {

    /**
     * The image's location, or null while it has no file.
     */
    URL getURL();

    IGalleryGroup getParent();

}
