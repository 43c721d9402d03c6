/*
 * Holds a DOM document whose root clipart element contains group elements, which in turn contain
 * item elements. Sheets are parsed from an XML file or created empty, and save writes the whole
 * document back to disk. The sheet hands out DownloadedGalleryGroup wrappers bound to itself, and
 * groups and items check that binding by identity before a move or removal. importGroup and
 * importItem copy content into this document without attaching it, and moveGroupAfter can then
 * place an imported group in the tree.
 */
package org.fenbevo.core.internal.gallery;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.fenbevo.core.util.DOMUtils;
import org.xml.sax.SAXException;

public class GallerySheet {

    public static final String TAG_CLIPART = "clipart"; //$NON-NLS-1$
    public static final String TAG_CLIPART_ITEM = "clipart-item"; //$NON-NLS-1$
    public static final String TAG_CLIPART_GROUP = "clipart-group"; //$NON-NLS-1$
    public static final String ATT_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    public static final String ATT_NAME = "name"; //$NON-NLS-1$
    public static final String ATT_DISPLAY_NAME = "display-name"; //$NON-NLS-1$
    public static final String ATT_SOURCE = "source"; //$NON-NLS-1$
    public static final String ATT_PATH = "path"; //$NON-NLS-1$

    private Document implementation = null;

    /**
     * Private, so instances come only from createFrom and createEmpty.
     */
    private GallerySheet(Document impl) {
        super();
        this.implementation = impl;
    }

    private Document getImplementation() {
        return implementation;
    }

    private Element getSheetElement() {
        return getImplementation().getDocumentElement();
    }

    /**
     * Serializes the document with a default transformer and wraps any failure, including
     * transformer setup errors, in IOException. The file is opened before the transform, so a
     * failed save can leave it truncated. A failure on close is ignored.
     */
    public void save(String filePath) throws IOException {
        OutputStream out = new FileOutputStream(filePath);
        try {
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(getImplementation()),
                            new StreamResult(out));
        } catch (Throwable e) {
            throw new IOException(e.getLocalizedMessage(), e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public void setTimestamp(long timestamp) {
        getSheetElement().setAttribute(ATT_TIMESTAMP, String.valueOf(timestamp));
    }

    /**
     * A missing attribute reads as an empty string and gives 0; a value that is not numeric makes
     * Long.valueOf throw NumberFormatException.
     */
    public long getTimestamp() {
        String timestamp = getSheetElement().getAttribute(ATT_TIMESTAMP);
        if ("".equals(timestamp)) { //$NON-NLS-1$
            return 0l;
        }
        return Long.valueOf(timestamp);
    }


    /**
     * Every element child of the root becomes a group whatever its tag, with new wrappers on each
     * call.
     */
    public List<IGalleryGroup> getGalleryGroups() {
        List<IGalleryGroup> galleryGroups = new ArrayList<IGalleryGroup>();
        NodeList childNodes = getSheetElement().getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                DownloadedGalleryGroup galleryGroup = new DownloadedGalleryGroup(
                        (Element) childNodes.item(i), this);
                galleryGroups.add(galleryGroup);
            }
        }
        return galleryGroups;
    }

    /**
     * The returned group is in this document but not in the tree until it is inserted, for example
     * with moveGroupAfter. A downloaded source is deep-copied with its items; any other source
     * becomes an empty group named by getName, which is its display name, not its symbolic name.
     */
    public IGalleryGroup importGroup(IGalleryGroup sourceGroup) {
        Element groupEle;
        if (sourceGroup instanceof DownloadedGalleryGroup) {
            Element sourceGroupEle = ((DownloadedGalleryGroup) sourceGroup)
                    .getImplementation();
            groupEle = (Element) implementation.importNode(sourceGroupEle,
                    true);
        } else {
            groupEle = implementation.createElement(TAG_CLIPART_GROUP);
            groupEle.setAttribute(ATT_NAME, sourceGroup.getName());
        }
        return new DownloadedGalleryGroup(groupEle, this);
    }

    /**
     * Like importGroup, the element is left unattached. A non-downloaded source gets only a source
     * attribute from getURL, which must not be null here, and no path, so the caller sets the path
     * later.
     */
    public DownloadedGalleryItem importItem(IGalleryItem sourceItem) {
        Element itemEle;
        if (sourceItem instanceof DownloadedGalleryItem) {
            Element sourceItemEle = ((DownloadedGalleryItem) sourceItem)
                    .getImplementation();
            itemEle = (Element) implementation.importNode(sourceItemEle, true);
        } else {
            itemEle = implementation.createElement(TAG_CLIPART_ITEM);
            itemEle.setAttribute(ATT_SOURCE, sourceItem.getURL()
                    .toExternalForm());
        }
        return new DownloadedGalleryItem(itemEle, this);
    }

    /**
     * Works like moveItemAfter but on the root's children: a null lastGroup moves the group to the
     * front, and false means the position did not change.
     */
    public boolean moveGroupAfter(IGalleryGroup group, IGalleryGroup lastGroup) {
        if (!(group instanceof DownloadedGalleryGroup)
                || (lastGroup != null && !(lastGroup instanceof DownloadedGalleryGroup)))
            throw new IllegalArgumentException(
                    "Not a DownloadedGalleryGroup."); //$NON-NLS-1$
        DownloadedGalleryGroup theGroup = (DownloadedGalleryGroup) group;
        DownloadedGalleryGroup theLastGroup = (DownloadedGalleryGroup) lastGroup;
        if (theGroup.getOwnedSheet() != this
                || (theLastGroup != null && theLastGroup.getOwnedSheet() != this))
            throw new IllegalArgumentException(
                    "Can not move gallery group that is not owned by the gallery sheet."); //$NON-NLS-1$
        Element groupEle = theGroup.getImplementation();
        Element lastGroupEle = theLastGroup == null ? null : theLastGroup
                .getImplementation();
        Node lastParent = lastGroupEle == null ? null : lastGroupEle
                .getParentNode();
        if (lastGroupEle != null && lastParent != getSheetElement())
            throw new IllegalArgumentException(
                    "The last gallery group has invalid parent."); //$NON-NLS-1$

        Node oldPrev = groupEle.getPreviousSibling();
        Node oldNext = groupEle.getNextSibling();
        Node oldParent = groupEle.getParentNode();
        // A freshly imported group has no parent, so this step is skipped and the insert below
        // attaches it; since its parent changes, the method returns true.
        if (oldParent != null) {
            oldParent.removeChild(groupEle);
        }
        if (lastGroup == null) {
            getSheetElement().insertBefore(groupEle,
                    getSheetElement().getFirstChild());
        } else {
            getSheetElement().insertBefore(groupEle,
                    lastGroupEle.getNextSibling());
        }
        if (oldPrev == groupEle.getPreviousSibling()
                && oldNext == groupEle.getNextSibling()
                && oldParent == groupEle.getParentNode())
            return false;
        return true;
    }

    /**
     * Removes only the group element, checked to be a direct child of the root; unlike removeItem,
     * no files are deleted.
     */
    public void removeGroup(IGalleryGroup group) {
        if (!(group instanceof DownloadedGalleryGroup))
            throw new IllegalArgumentException(
                    "Not a DownloadedGalleryGroup."); //$NON-NLS-1$
        DownloadedGalleryGroup theGroup = (DownloadedGalleryGroup) group;
        if (theGroup.getOwnedSheet() != this)
            throw new IllegalArgumentException(
                    "Can not remove gallery group that is not owned by the gallery sheet."); //$NON-NLS-1$
        Element groupEle = theGroup.getImplementation();
        if (groupEle.getParentNode() != getSheetElement())
            throw new IllegalArgumentException(
                    "The gallery group has invalid parent."); //$NON-NLS-1$
        getSheetElement().removeChild(groupEle);
    }


    /**
     * Parse and I/O failures surface as IllegalStateException from parseDocument.
     */
    public static GallerySheet createFrom(String filePath) {
        return new GallerySheet(parseDocument(filePath));
    }

    /**
     * The new root has no timestamp attribute, so getTimestamp returns 0 until setTimestamp is
     * called.
     */
    public static GallerySheet createEmpty() {
        Document doc = createDocument();
        Element docEle = doc.createElement(TAG_CLIPART);
        doc.appendChild(docEle);
        return new GallerySheet(doc);
    }


    /**
     * Turns the checked parser configuration error into an unchecked one, so the static factories
     * declare no exceptions.
     */
    private static DocumentBuilder getDocumentBuilder() {
        try {
            return DOMUtils.getDefaultDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document parseDocument(String filePath) {
        try {
            // The stream is closed in the inner finally even when parsing throws.
            FileInputStream stream = new FileInputStream(filePath);
            try {
                return getDocumentBuilder().parse(stream);
            } finally {
                stream.close();
            }
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document createDocument() {
        return getDocumentBuilder().newDocument();
    }

}
