/*
 * Presents a group element of a gallery sheet's DOM document as a gallery group. Its item elements
 * are wrapped as DownloadedGalleryItem objects bound to the same sheet, and two wrappers are equal
 * when they hold the same element. moveItemAfter and removeItem change the DOM tree in place, so
 * the changes reach disk only when the owning GallerySheet is saved. Removing an item also deletes
 * the file that the item's path points to.
 */
package org.fenbevo.core.internal.gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadedGalleryGroup implements IGalleryGroup {

    /**
     * The group element; every read and edit goes through it, and the owning sheet is what the
     * ownership checks compare against.
     */
    private Element implementation = null;
    private GallerySheet ownedSheet = null;

    DownloadedGalleryGroup(Element ele, GallerySheet ownedSheet) {
        this.implementation = ele;
        this.ownedSheet = ownedSheet;
    }

    protected Element getImplementation() {
        return this.implementation;
    }

    public GallerySheet getOwnedSheet() {
        return this.ownedSheet;
    }

    public GallerySheet getParent() {
        return getOwnedSheet();
    }

    public String getSymbolicName() {
        return getImplementation().getAttribute("name");//$NON-NLS-1$
    }

    /**
     * Falls back to the name attribute when display-name is absent or empty; DOM getAttribute
     * returns an empty string for a missing attribute.
     */
    public String getName() {
        String displayName = getImplementation().getAttribute("display-name");//$NON-NLS-1$
        if (displayName == null || "".equals(displayName)) { //$NON-NLS-1$
            displayName = getSymbolicName();
        }
        return displayName;
    }

    /**
     * Builds new wrappers on each call and treats every element child as an item whatever its tag;
     * text nodes such as whitespace are skipped.
     */
    public java.util.List<IGalleryItem> getItems() {
        List<IGalleryItem> galleryItems = new ArrayList<IGalleryItem>();
        NodeList childNodes = getImplementation().getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                DownloadedGalleryItem galleryItem = new DownloadedGalleryItem(
                        (Element) childNodes.item(i), getOwnedSheet());
                galleryItems.add(galleryItem);
            }
        }
        return galleryItems;
    }

    /**
     * Equality is by element identity, so the separate wrappers that getItems creates on each call
     * still compare equal for the same element.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof DownloadedGalleryGroup))
            return false;
        DownloadedGalleryGroup that = (DownloadedGalleryGroup) obj;
        if (this.implementation == that.implementation)
            return true;
        return false;
    }

    public int hashCode() {
        return this.implementation.hashCode();
    }

    /**
     * Puts item directly after lastItem, or first when lastItem is null, and returns whether the
     * item's position actually changed. Both items must be downloaded items owned by this sheet.
     */
    public boolean moveItemAfter(IGalleryItem item, IGalleryItem lastItem) {
        if (!(item instanceof DownloadedGalleryItem)
                || (lastItem != null && !(lastItem instanceof DownloadedGalleryItem)))
            throw new IllegalArgumentException("Not a DownloadedGalleryItem."); //$NON-NLS-1$
        DownloadedGalleryItem theItem = (DownloadedGalleryItem) item;
        DownloadedGalleryItem theLastItem = (DownloadedGalleryItem) lastItem;
        if (theItem.getOwnedSheet() != getOwnedSheet()
                || (theLastItem != null && theLastItem.getOwnedSheet() != getOwnedSheet()))
            throw new IllegalArgumentException(
                    "Can not move gallery item that is not owned by the gallery sheet."); //$NON-NLS-1$
        Element itemEle = theItem.getImplementation();
        Element lastItemEle = theLastItem == null ? null : theLastItem
                .getImplementation();
        Node lastParent = lastItemEle == null ? null : lastItemEle
                .getParentNode();
        // lastItem has to be a direct child of this group element, because the item is inserted
        // next to it.
        if (lastItemEle != null && lastParent != getImplementation())
            throw new IllegalArgumentException(
                    "The last gallery item has invalid parent."); //$NON-NLS-1$

        // The old neighbours and parent are recorded so a no-op can be detected; for example,
        // moving an item after its current previous sibling puts it back where it was, and the
        // method returns false.
        Node oldPrev = itemEle.getPreviousSibling();
        Node oldNext = itemEle.getNextSibling();
        Node oldParent = itemEle.getParentNode();
        if (oldParent != null) {
            // The item is detached first, so the insertion point below is computed on the tree
            // without it.
            oldParent.removeChild(itemEle);
        }
        if (lastItem == null) {
            // The first child can be a text node; inserting before it still puts the item ahead of
            // all children, and in an empty group the null reference appends it.
            getImplementation().insertBefore(itemEle,
                    getImplementation().getFirstChild());
        } else {
            // When lastItem is the last child its next sibling is null, and insertBefore with null
            // appends at the end.
            getImplementation().insertBefore(itemEle,
                    lastItemEle.getNextSibling());
        }
        if (oldPrev == itemEle.getPreviousSibling()
                && oldNext == itemEle.getNextSibling()
                && oldParent == itemEle.getParentNode())
            return false;
        return true;
    }

    public void removeItem(IGalleryItem item) {
        if (!(item instanceof DownloadedGalleryItem))
            throw new IllegalArgumentException("Not a DownloadedGalleryItem."); //$NON-NLS-1$
        DownloadedGalleryItem theItem = (DownloadedGalleryItem) item;
        if (theItem.getOwnedSheet() != getOwnedSheet())
            throw new IllegalArgumentException(
                    "Can not remove gallery item that is not owned by the gallery sheet."); //$NON-NLS-1$
        Element ele = theItem.getImplementation();
        if (ele.getParentNode() != getImplementation())
            throw new IllegalArgumentException(
                    "The gallery item has invalid parent."); //$NON-NLS-1$

        // remove file that referenced by this item
        String path = theItem.getPath();
        if (!(path == null || "".equals(path))) { //$NON-NLS-1$
            File file = new File(path);
            // The result of delete is not checked, so the element is removed even when the file
            // stays.
            file.delete();
        }

        getImplementation().removeChild(ele);
    }

}
