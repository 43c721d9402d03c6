package org.fenbevo.core.internal.gallery;

import java.util.List;

/**
 * A named group of clip art items.
 */
public interface IGalleryGroup {

    /**
     * The name that identifies the group, e.g. its folder name; not meant for display.
     */
    String getSymbolicName();

    String getName();

    List<IGalleryItem> getItems();

}
