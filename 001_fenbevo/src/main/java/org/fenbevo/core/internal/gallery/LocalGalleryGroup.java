/*
 * Presents a directory as a gallery group and lists its image files as LocalGalleryItem objects on
 * each call. File names containing @2x are skipped, and at a device zoom above 100 each image is
 * swapped for its @2x variant when one exists. Items are sorted by file modification time, oldest
 * first, and groups are equal when their directories are equal.
 */
package org.fenbevo.core.internal.gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.internal.DPIUtil;

public class LocalGalleryGroup implements IGalleryGroup {

    /**
     * Casts both arguments to LocalGalleryItem and sorts ascending by lastModified; a file that no
     * longer exists reports 0 and sorts first.
     */
    private static final Comparator<IGalleryItem> LOCAL_ITEM_COMPARATOR = new Comparator<IGalleryItem>() {
        public int compare(IGalleryItem item1, IGalleryItem item2) {
            File file1 = ((LocalGalleryItem) item1).getFile();
            File file2 = ((LocalGalleryItem) item2).getFile();
            return Long.compare(file1.lastModified(), file2.lastModified());
        };
    };

    private File dir;
    private String name;

    public LocalGalleryGroup(File dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    public String getSymbolicName() {
        return dir.getName();
    }

    public String getName() {
        return name;
    }

    public List<IGalleryItem> getItems() {
        List<String> itemPaths = new ArrayList<String>();
        // File.list returns null when the directory is missing or cannot be read, so the length
        // read below needs an existing, readable directory.
        String[] itemNames = dir.list();
        for (int i = 0; i < itemNames.length; i++) {
            if (itemNames[i].contains("@2x")) { //$NON-NLS-1$
                continue;
            }
            File itemFile = new File(dir, itemNames[i]);
            if (itemFile.isFile() && GalleryCore.isImageFile(itemFile.getName())) {
                itemPaths.add(itemFile.getAbsolutePath());
            }
        }
        List<IGalleryItem> items = new ArrayList<IGalleryItem>();
        boolean needZoom = DPIUtil.getDeviceZoom() > 100;
        for (String path : itemPaths) {
            // After the swap, sorting uses the modification time of the variant file, not the base
            // file.
            path = needZoom ? get2xPath(path) : path;
            File itemFile = new File(path);
            items.add(new LocalGalleryItem(this, itemFile));
        }
        Collections.sort(items, LOCAL_ITEM_COMPARATOR);
        return items;
    }

    private String get2xPath(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > -1) {
            String lead = path.substring(0, dot);
            String tail = path.substring(dot);
            String xpath = lead + "@2x" + tail; //$NON-NLS-1$
            if (new File(xpath).exists()) {
                path = xpath;
            }
        }
        return path;
    }

    public int hashCode() {
        return this.dir.hashCode();
    }

    /**
     * Compares only the directory through File.equals; the display name does not take part.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof LocalGalleryGroup))
            return false;
        if (((LocalGalleryGroup) obj).dir.equals(this.dir))
            return true;
        return false;
    }

    File getFile() {
        return this.dir;
    }

}
