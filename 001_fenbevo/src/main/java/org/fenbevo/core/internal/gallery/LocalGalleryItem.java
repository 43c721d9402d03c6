/*
 * Pairs one image file with the group that holds it; getURL builds a file URL anew on each call,
 * and equals and hashCode use only the file, so items of different parents on one file are equal.
 */
package org.fenbevo.core.internal.gallery;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An item backed by an image file of a local group's folder. Items compare by file.
 */
public class LocalGalleryItem implements IGalleryItem {

    private IGalleryGroup parent;

    private File file;

    public LocalGalleryItem(IGalleryGroup parent, File file) {
        this.parent = parent;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public IGalleryGroup getParent() {
        return parent;
    }

    public URL getURL() {
        try {
            // Null if the file's URI gives no valid URL.
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public int hashCode() {
        return file.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof LocalGalleryItem))
            return false;
        return ((LocalGalleryItem) obj).file.equals(this.file);
    }

}
