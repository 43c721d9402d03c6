// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fenbevo.core.Core;
import org.fenbevo.core.CoreException;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.marker.IMarkerRef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The saved form of a workbook: a zip with one entry, content.xml, of this shape:
 * 
 * <pre>
 * &lt;workbook&gt;
 *   &lt;styles&gt;(the workbook's style sheet, see StyleSheet)&lt;/styles&gt;
 *   &lt;sheet id=".." style-id=".." theme-id=".."&gt;
 *     &lt;title&gt;..&lt;/title&gt;
 *     &lt;topic id=".." style-id=".."&gt;
 *       &lt;title&gt;..&lt;/title&gt;
 *       &lt;notes&gt;plain text&lt;/notes&gt;
 *       &lt;image&gt;path of the image file&lt;/image&gt;
 *       &lt;labels&gt;&lt;label&gt;..&lt;/label&gt;&lt;/labels&gt;
 *       &lt;marker-refs&gt;&lt;marker-ref marker-id=".."/&gt;&lt;/marker-refs&gt;
 *       &lt;extensions&gt;
 *         &lt;extension provider=".."&gt;&lt;content ..&gt;(the element tree)&lt;/content&gt;&lt;/extension&gt;
 *       &lt;/extensions&gt;
 *       &lt;children type="attached"&gt;&lt;topic ..&gt;..&lt;/topic&gt;&lt;/children&gt;
 *     &lt;/topic&gt;
 *   &lt;/sheet&gt;
 *   &lt;extension provider=".."&gt;(a workbook extension's content as XML text)&lt;/extension&gt;
 * &lt;/workbook&gt;
 * </pre>
 * 
 * Titles, notes and the extension elements' texts and attributes are written only when set. An
 * extension's resource references follow its content as
 * &lt;resource-refs&gt;&lt;resource-ref type=".." resource-id=".."/&gt;&lt;/resource-refs&gt;, and
 * each file entry of the manifest is a zip entry of its own under its path.
 */
class WorkbookContent {

    static final String CONTENT_ENTRY = "content.xml"; //$NON-NLS-1$

    /**
     * Holds content.xml encrypted, after the salt and the IV, when the workbook has a password.
     */
    static final String ENCRYPTED_CONTENT_ENTRY = "content.enc"; //$NON-NLS-1$

    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final String TAG_WORKBOOK = "workbook"; //$NON-NLS-1$

    private static final String TAG_SHEET = "sheet"; //$NON-NLS-1$

    private static final String TAG_TOPIC = "topic"; //$NON-NLS-1$

    private static final String TAG_TITLE = "title"; //$NON-NLS-1$

    private static final String TAG_NOTES = "notes"; //$NON-NLS-1$

    private static final String TAG_IMAGE = "image"; //$NON-NLS-1$

    private static final String TAG_LABELS = "labels"; //$NON-NLS-1$

    private static final String TAG_LABEL = "label"; //$NON-NLS-1$

    private static final String TAG_MARKER_REFS = "marker-refs"; //$NON-NLS-1$

    private static final String TAG_MARKER_REF = "marker-ref"; //$NON-NLS-1$

    private static final String TAG_EXTENSIONS = "extensions"; //$NON-NLS-1$

    private static final String TAG_EXTENSION = "extension"; //$NON-NLS-1$

    private static final String TAG_CHILDREN = "children"; //$NON-NLS-1$

    private static final String TAG_RESOURCE_REFS = "resource-refs"; //$NON-NLS-1$

    private static final String TAG_RESOURCE_REF = "resource-ref"; //$NON-NLS-1$

    private static final String ATTR_RESOURCE_ID = "resource-id"; //$NON-NLS-1$

    private static final String ATTR_ID = "id"; //$NON-NLS-1$

    private static final String ATTR_MARKER_ID = "marker-id"; //$NON-NLS-1$

    private static final String ATTR_PROVIDER = "provider"; //$NON-NLS-1$

    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$

    private static final String ATTR_STYLE_ID = "style-id"; //$NON-NLS-1$

    private static final String ATTR_THEME_ID = "theme-id"; //$NON-NLS-1$

    private static final String ATTR_FOLDED = "folded"; //$NON-NLS-1$

    private WorkbookContent() {
    }

    // ---------------------------------------------------------------- write

    static void write(Workbook workbook, OutputStream output)
            throws IOException {
        Document document = newDocumentBuilder().newDocument();
        Element root = document.createElement(TAG_WORKBOOK);
        document.appendChild(root);
        root.appendChild(((StyleSheet) workbook.getStyleSheet()).write(document));
        for (ISheet sheet : workbook.getSheets()) {
            root.appendChild(writeSheet(document, sheet));
        }
        for (IWorkbookExtension extension : workbook.getAdapter(
                IWorkbookExtensionManager.class).getExtensions()) {
            appendText(document, root, TAG_EXTENSION, extension.getContent().toString())
                    .setAttribute(ATTR_PROVIDER, extension.getProviderName());
        }

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        transform(document, xml);

        ZipOutputStream zip = new ZipOutputStream(output);
        if (workbook.getPassword() == null) {
            zip.putNextEntry(new ZipEntry(CONTENT_ENTRY));
            zip.write(xml.toByteArray());
        } else {
            byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
            new SecureRandom().nextBytes(saltAndIv);
            zip.putNextEntry(new ZipEntry(ENCRYPTED_CONTENT_ENTRY));
            zip.write(saltAndIv);
            try {
                zip.write(crypt(Cipher.ENCRYPT_MODE, xml.toByteArray(),
                        workbook.getPassword(), saltAndIv));
            } catch (CoreException e) {
                throw new IOException(e);
            }
        }
        zip.closeEntry();
        for (IFileEntry fileEntry : workbook.getManifest().getFileEntries()) {
            zip.putNextEntry(new ZipEntry(fileEntry.getPath()));
            fileEntry.openInputStream().transferTo(zip);
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }

    static void transform(Document document, OutputStream output) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            transformer.transform(new DOMSource(document),
                    new StreamResult(output));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /**
     * En- or decrypts the data with AES-GCM under a key derived from the password; the salt of
     * the key and the IV are the first bytes of saltAndIv.
     */
    private static byte[] crypt(int mode, byte[] data, String password, byte[] saltAndIv)
            throws IOException, CoreException {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") //$NON-NLS-1$
                    .generateSecret(new PBEKeySpec(password.toCharArray(),
                            Arrays.copyOf(saltAndIv, SALT_LENGTH), 65536, 256))
                    .getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, //$NON-NLS-1$
                    saltAndIv, SALT_LENGTH, IV_LENGTH));
            return cipher.doFinal(data);
        } catch (AEADBadTagException e) {
            throw new CoreException(CoreException.WRONG_PASSWORD, "Wrong password", e); //$NON-NLS-1$
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Element writeSheet(Document document, ISheet sheet) {
        Element element = document.createElement(TAG_SHEET);
        element.setAttribute(ATTR_ID, sheet.getId());
        writeStyleIds(element, sheet.getStyleId(), ((Sheet) sheet).getThemeId());
        if (sheet.hasTitle())
            appendText(document, element, TAG_TITLE, sheet.getTitleText());
        element.appendChild(writeTopic(document, (Topic) sheet.getRootTopic()));
        return element;
    }

    private static Element writeTopic(Document document, Topic topic) {
        Element element = document.createElement(TAG_TOPIC);
        element.setAttribute(ATTR_ID, topic.getId());
        writeStyleIds(element, topic.getStyleId(), null);
        if (topic.isFolded())
            element.setAttribute(ATTR_FOLDED, Boolean.TRUE.toString());
        if (topic.hasTitle())
            appendText(document, element, TAG_TITLE, topic.getTitleText());
        if (!topic.getNotes().isEmpty())
            appendText(document, element, TAG_NOTES,
                    topic.getNotes().getPlainText());
        if (topic.getImage().getSource() != null)
            appendText(document, element, TAG_IMAGE, topic.getImage().getSource());

        if (!topic.getLabels().isEmpty()) {
            Element labels = document.createElement(TAG_LABELS);
            for (String label : topic.getLabels()) {
                appendText(document, labels, TAG_LABEL, label);
            }
            element.appendChild(labels);
        }

        if (!topic.getMarkerRefs().isEmpty()) {
            Element markerRefs = document.createElement(TAG_MARKER_REFS);
            for (IMarkerRef markerRef : topic.getMarkerRefs()) {
                Element ref = document.createElement(TAG_MARKER_REF);
                ref.setAttribute(ATTR_MARKER_ID, markerRef.getMarkerId());
                markerRefs.appendChild(ref);
            }
            element.appendChild(markerRefs);
        }

        if (!topic.getExtensions().isEmpty()) {
            Element extensions = document.createElement(TAG_EXTENSIONS);
            for (ITopicExtension extension : topic.getExtensions()) {
                Element ext = document.createElement(TAG_EXTENSION);
                ext.setAttribute(ATTR_PROVIDER, extension.getProviderName());
                ext.appendChild(writeExtensionElement(document,
                        (TopicExtensionElement) extension.getContent()));
                if (!extension.getResourceRefs().isEmpty()) {
                    Element refs = document.createElement(TAG_RESOURCE_REFS);
                    for (IResourceRef resourceRef : extension.getResourceRefs()) {
                        Element ref = document.createElement(TAG_RESOURCE_REF);
                        ref.setAttribute(ATTR_TYPE, resourceRef.getType());
                        ref.setAttribute(ATTR_RESOURCE_ID, resourceRef.getResourceId());
                        refs.appendChild(ref);
                    }
                    ext.appendChild(refs);
                }
                extensions.appendChild(ext);
            }
            element.appendChild(extensions);
        }

        for (String type : topic.getChildrenTypes()) {
            List<ITopic> children = topic.getChildren(type);
            if (children.isEmpty())
                continue;
            Element list = document.createElement(TAG_CHILDREN);
            list.setAttribute(ATTR_TYPE, type);
            for (ITopic child : children) {
                list.appendChild(writeTopic(document, (Topic) child));
            }
            element.appendChild(list);
        }
        return element;
    }

    private static void writeStyleIds(Element element, String styleId, String themeId) {
        if (styleId != null)
            element.setAttribute(ATTR_STYLE_ID, styleId);
        if (themeId != null)
            element.setAttribute(ATTR_THEME_ID, themeId);
    }

    private static Element writeExtensionElement(Document document,
            TopicExtensionElement extensionElement) {
        Element element = document.createElement(extensionElement.getName());
        for (Map.Entry<String, String> attribute : extensionElement
                .getAttributes().entrySet()) {
            element.setAttribute(attribute.getKey(), attribute.getValue());
        }
        if (extensionElement.getTextContent() != null)
            element.appendChild(document.createTextNode(extensionElement
                    .getTextContent()));
        for (ITopicExtensionElement child : extensionElement.getChildren()) {
            element.appendChild(writeExtensionElement(document,
                    (TopicExtensionElement) child));
        }
        return element;
    }

    private static Element appendText(Document document, Element parent,
            String tag, String text) {
        Element element = document.createElement(tag);
        element.appendChild(document.createTextNode(text));
        parent.appendChild(element);
        return element;
    }

    // ---------------------------------------------------------------- read

    static Workbook read(InputStream input, String password)
            throws IOException, CoreException {
        ZipInputStream zip = new ZipInputStream(input);
        byte[] content = null;
        byte[] encrypted = null;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (CONTENT_ENTRY.equals(entry.getName())) {
                content = zip.readAllBytes();
            } else if (ENCRYPTED_CONTENT_ENTRY.equals(entry.getName())) {
                encrypted = zip.readAllBytes();
            } else if (!entry.isDirectory()) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        }
        if (content == null && encrypted != null) {
            if (password == null || encrypted.length < SALT_LENGTH + IV_LENGTH)
                throw new CoreException(CoreException.WRONG_PASSWORD,
                        "The workbook is encrypted"); //$NON-NLS-1$
            content = crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(encrypted,
                    SALT_LENGTH + IV_LENGTH, encrypted.length), password, encrypted);
        }
        if (content == null)
            throw new CoreException(CoreException.INVALID_CONTENT,
                    "No " + CONTENT_ENTRY + " in the workbook file"); //$NON-NLS-1$ //$NON-NLS-2$

        Document document;
        try {
            document = newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content));
        } catch (SAXException e) {
            throw new CoreException(CoreException.INVALID_CONTENT,
                    "The workbook content is not well-formed XML", e); //$NON-NLS-1$
        }
        Element root = document.getDocumentElement();
        if (!TAG_WORKBOOK.equals(root.getTagName()))
            throw new CoreException(CoreException.INVALID_CONTENT,
                    "The workbook content has no workbook element"); //$NON-NLS-1$

        Workbook workbook = new Workbook();
        if (encrypted != null)
            workbook.setPassword(password);
        Element styles = getFirstChildElement(root, StyleSheet.TAG_STYLES);
        if (styles != null)
            ((StyleSheet) workbook.getStyleSheet()).read(styles);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            workbook.getManifest().addFileEntry(file.getKey(), file.getValue());
        }
        for (Element sheetElement : getChildElements(root, TAG_SHEET)) {
            Element topicElement = getFirstChildElement(sheetElement,
                    TAG_TOPIC);
            if (topicElement == null)
                throw new CoreException(CoreException.INVALID_CONTENT,
                        "A sheet has no root topic"); //$NON-NLS-1$
            Sheet sheet = workbook.createSheet(getId(sheetElement),
                    readTopic(workbook, topicElement));
            String title = getChildText(sheetElement, TAG_TITLE);
            if (title != null)
                sheet.setTitleText(title);
            readStyleIds(sheetElement, sheet);
            workbook.addSheet(sheet);
        }
        for (Element extension : getChildElements(root, TAG_EXTENSION)) {
            workbook.getAdapter(IWorkbookExtensionManager.class).createExtension(
                    extension.getAttribute(ATTR_PROVIDER)).setContent(getText(extension));
        }
        return workbook;
    }

    private static Topic readTopic(Workbook workbook, Element element) {
        Topic topic = workbook.createTopic(getId(element));
        readStyleIds(element, topic);
        topic.setFolded(Boolean.parseBoolean(element.getAttribute(ATTR_FOLDED)));

        String title = getChildText(element, TAG_TITLE);
        if (title != null)
            topic.setTitleText(title);

        String notes = getChildText(element, TAG_NOTES);
        if (notes != null)
            topic.getNotes().setPlainText(notes);

        topic.getImage().setSource(getChildText(element, TAG_IMAGE));

        Element labels = getFirstChildElement(element, TAG_LABELS);
        if (labels != null) {
            List<String> list = new ArrayList<String>();
            for (Element label : getChildElements(labels, TAG_LABEL)) {
                list.add(getText(label));
            }
            topic.setLabels(list);
        }

        Element markerRefs = getFirstChildElement(element, TAG_MARKER_REFS);
        if (markerRefs != null) {
            for (Element ref : getChildElements(markerRefs, TAG_MARKER_REF)) {
                topic.addMarker(ref.getAttribute(ATTR_MARKER_ID));
            }
        }

        Element extensions = getFirstChildElement(element, TAG_EXTENSIONS);
        if (extensions != null) {
            for (Element ext : getChildElements(extensions, TAG_EXTENSION)) {
                ITopicExtension extension = topic.createExtension(ext
                        .getAttribute(ATTR_PROVIDER));
                List<Element> contents = getChildElements(ext, null);
                if (!contents.isEmpty())
                    readExtensionElement(contents.get(0),
                            extension.getContent());
                Element refs = getFirstChildElement(ext, TAG_RESOURCE_REFS);
                if (refs != null) {
                    for (Element ref : getChildElements(refs, TAG_RESOURCE_REF)) {
                        extension.addResourceRef(workbook.createResourceRef(
                                ref.getAttribute(ATTR_TYPE), ref.getAttribute(ATTR_RESOURCE_ID)));
                    }
                }
            }
        }

        for (Element list : getChildElements(element, TAG_CHILDREN)) {
            String type = list.getAttribute(ATTR_TYPE);
            for (Element child : getChildElements(list, TAG_TOPIC)) {
                topic.add(readTopic(workbook, child), -1, type);
            }
        }
        return topic;
    }

    private static void readStyleIds(Element element, WorkbookElement owner) {
        if (element.hasAttribute(ATTR_STYLE_ID))
            owner.setStyleId(element.getAttribute(ATTR_STYLE_ID));
        if (element.hasAttribute(ATTR_THEME_ID))
            ((Sheet) owner).setThemeId(element.getAttribute(ATTR_THEME_ID));
    }

    private static void readExtensionElement(Element element,
            ITopicExtensionElement extensionElement) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            extensionElement.setAttribute(attribute.getNodeName(),
                    attribute.getNodeValue());
        }
        if (hasText(element))
            extensionElement.setTextContent(getText(element));
        for (Element child : getChildElements(element, null)) {
            readExtensionElement(child,
                    extensionElement.createChild(child.getTagName()));
        }
    }

    private static String getId(Element element) {
        String id = element.getAttribute(ATTR_ID);
        return id.length() == 0 ? Core.getIdFactory().createId() : id;
    }

    /**
     * @return the child elements with the tag, or all child elements for a null tag
     */
    static List<Element> getChildElements(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (tag == null || tag.equals(node.getNodeName())))
                list.add((Element) node);
        }
        return list;
    }

    private static Element getFirstChildElement(Element parent, String tag) {
        List<Element> list = getChildElements(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the text of the first child element with the tag, or null when there is none
     */
    private static String getChildText(Element parent, String tag) {
        Element element = getFirstChildElement(parent, tag);
        return element == null ? null : getText(element);
    }

    private static boolean hasText(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            short type = nodes.item(i).getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                return true;
        }
        return false;
    }

    /**
     * @return the element's own text (not that of its child elements)
     */
    private static String getText(Element element) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(node.getNodeValue());
        }
        return sb.toString();
    }

    static DocumentBuilder newDocumentBuilder() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

}
