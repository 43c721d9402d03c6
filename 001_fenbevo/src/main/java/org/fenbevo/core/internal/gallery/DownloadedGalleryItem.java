/*
 * Presents a clipart-item element of a gallery sheet as a gallery item, reading and writing the
 * source and path attributes of that element. The local path is resolved on each read: at a device
 * zoom above 100 it becomes the @2x variant when that file exists. Two wrappers are equal when
 * they hold the same element.
 */
package org.fenbevo.core.internal.gallery;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.internal.DPIUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DownloadedGalleryItem implements IGalleryItem {

    private Element implementation = null;
    private GallerySheet ownedSheet = null;

    public DownloadedGalleryItem(Element ele, GallerySheet ownedSheet) {
        this.implementation = ele;
        this.ownedSheet = ownedSheet;
    }

    public GallerySheet getOwnedSheet() {
        return this.ownedSheet;
    }

    protected Element getImplementation() {
        return this.implementation;
    }

    /**
     * Returns null when the resolved path is not a regular file, such as a download that has not
     * finished yet.
     */
    public URL getURL() {
        File file = new File(getPath());
        if (!file.isFile())
            return null;
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getSourceURL() {
        return getImplementation().getAttribute("source");//$NON-NLS-1$
    }

    public String getPath() {
        String path = getImplementation().getAttribute("path");//$NON-NLS-1$
        // The device zoom is a percentage, so a 200% display takes the high-resolution branch and
        // 100% keeps the stored path.
        int deviceZoom = DPIUtil.getDeviceZoom();
        if (deviceZoom > 100) {
            path = get2xPath(path);
        }
        return path;

    }

    private String get2xPath(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > -1) {
            String lead = path.substring(0, dot);
            String tail = path.substring(dot);
            String xpath = lead + "@2x" + tail;
            if (new File(xpath).exists()) {
                path = xpath;
            }
        }
        return path;
    }

    public void setPath(String path) {
        getImplementation().setAttribute("path", path);//$NON-NLS-1$
    }

    /**
     * Returns a new group wrapper around the parent node; the cast needs the parent to be an
     * element.
     */
    public DownloadedGalleryGroup getParent() {
        Node parent = this.implementation.getParentNode();
        return new DownloadedGalleryGroup((Element) parent, ownedSheet);
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof DownloadedGalleryItem))
            return false;
        DownloadedGalleryItem that = (DownloadedGalleryItem) obj;
        if (this.implementation == that.implementation)
            return true;
        return false;
    }

    public int hashCode() {
        return this.implementation.hashCode();
    }

    public boolean isSystemItem() {
        return true;
    }
}
