package org.fenbevo.ui.internal.xmindresource;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.fenbevo.ui.tabfolder.MTabFolder;
import org.fenbevo.ui.tabfolder.MTabItem;
import org.fenbevo.ui.util.XMLUtils;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

public class ResourceContent {

    private static final String CONTENT_URI = "platform:/plugin/org.fenbevo.ui.xmindresource/xmindresource/xmindresource.xml"; //$NON-NLS-1$

    private static final String NLS_PATH_BASE = "xmindresource/xmindresource"; //$NON-NLS-1$

    private static final String TAG_XMINDRESOURCE = "xmindresource"; //$NON-NLS-1$
    private static final String TAG_PAGE = "page"; //$NON-NLS-1$

    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_LABEL = "label"; //$NON-NLS-1$
    private static final String ATTR_ICON_URI = "iconURI"; //$NON-NLS-1$
    private static final String ATTR_CONTRIBUTION_URI = "contributionURI"; //$NON-NLS-1$

    /**
     * Key under which each tab stores its page id, alongside the page itself stored as the tab's
     * default data.
     */
    private static final String DATA_ID = "org.fenbevo.ui.xmindresource.itemId"; //$NON-NLS-1$

    private final MTabFolder tabFolder;

    /**
     * Replaced in loadFromDefaultLocation before any label is read.
     */
    private Properties nlsProperties = new Properties();

    /**
     * One page per created tab, in document order.
     */
    private List<DialogPage> pages = new ArrayList<DialogPage>();

    public ResourceContent(MTabFolder tabFolder) {
        this.tabFolder = tabFolder;
        loadFromDefaultLocation();
    }

    private void loadFromDefaultLocation() {
        nlsProperties = FenbeVoResourcePlugin.getDefault()
                .loadNLSProperties(NLS_PATH_BASE);
        // Any failure, whether a missing file, bad XML or an invalid page, stops loading and is
        // printed to the error stream. Tabs created before the failure remain.
        try {
            URL docURL = new URL(CONTENT_URI);
            loadFromURL(docURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream is closed in the finally block even when parsing or page creation throws.
     */
    private void loadFromURL(URL docURL) throws Exception {
        InputStream docStream = docURL.openStream();
        try {
            Document doc = XMLUtils.getDefaultDocumentBuilder()
                    .parse(docStream);
            Element rootElement = doc.getDocumentElement();
            if (rootElement == null
                    || !TAG_XMINDRESOURCE.equals(rootElement.getNodeName()))
                throw new IllegalArgumentException(
                        "No xmindresource' element in " + CONTENT_URI);//$NON-NLS-1$

            readElement(rootElement, tabFolder);
        } finally {
            docStream.close();
        }
    }

    /**
     * Only a page element whose parent object is the tab folder creates a tab. For any other
     * element the parent is passed on unchanged, so the root's page children are still read with
     * the folder as parent. Under a page the parent becomes its MTabItem, which creates nothing;
     * if readPage returned null, children get a null parent and also create nothing.
     */
    private void readElement(Element element, Object parent) throws Exception {
        String tagName = element.getTagName();

        // Dispatch element by parent type
        Object item = parent;
        if (parent instanceof MTabFolder) {
            if (TAG_PAGE.equals(tagName)) {
                item = readPage(element, (MTabFolder) parent);
            }
        } else if (parent instanceof MTabItem) {
        }
        readChildren(element.getChildNodes(), item);
    }

    private void readChildren(NodeList children, Object parent)
            throws Exception {
        int length = children.getLength();
        for (int i = 0; i < length; i++) {
            Node childNode = children.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
                readElement((Element) childNode, parent);
        }
    }

    private MTabItem readPage(Element element, MTabFolder tabFolder)
            throws Exception {
        String id = element.getAttribute(ATTR_ID);
        // DOM returns an empty string for an absent attribute, so this also rejects a missing id.
        if (id == null || "".equals(id)) { //$NON-NLS-1$
            throw new IllegalArgumentException("No id for page."); //$NON-NLS-1$
        }
        String contributionURI = element.getAttribute(ATTR_CONTRIBUTION_URI);
        if (contributionURI != null
                && contributionURI.startsWith("bundleclass://")) { //$NON-NLS-1$

            String[] contributionPaths = contributionURI
                    .substring("bundleclass://".length()).split("/"); //$NON-NLS-1$ //$NON-NLS-2$
            if (contributionPaths.length != 2) {
                throw new IllegalArgumentException(
                        "Invalid contributionURI: " + contributionURI); //$NON-NLS-1$
            }

            String bundleId = contributionPaths[0];
            String className = contributionPaths[1];

            Class<?> cls;
            try {
                Bundle bundle = Platform.getBundle(bundleId);
                if (bundle == null)
                    throw new ClassNotFoundException();
                cls = bundle.loadClass(className);
            } catch (ClassNotFoundException e) {
                // A missing bundle or class skips this page without stopping the load, unlike the
                // other failures here, which throw.
                return null;
            }

            // Needs an accessible no-argument constructor; any exception it raises propagates and
            // stops loading.
            Object contribution = cls.newInstance();
            if (!(contribution instanceof DialogPage)) {
                throw new IllegalArgumentException(
                        "Invalid contribution type: " + contribution); //$NON-NLS-1$
            }

            final DialogPage page = (DialogPage) contribution;

            String label = readLabel(element);
            page.setTitle(label);

            ImageDescriptor icon = readIcon(element);
            page.setImageDescriptor(icon);

            MTabItem item = new MTabItem(tabFolder, SWT.RADIO | SWT.BORDER);
            // Title and image are read back from the page, so the tab shows what the page reports.
            item.setText(page.getTitle());
            item.setImage(page.getImage());
            // The page's control is created in the folder body first, so it exists to be attached
            // to the tab.
            page.createControl(this.tabFolder.getBody());
            item.setControl(page.getControl());

            // Disposing the tab disposes the page's control before the page itself.
            item.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent e) {
                    Control control = page.getControl();
                    if (control != null) {
                        control.dispose();
                    }
                    page.dispose();
                }
            });
            pages.add(page);
            item.setData(page);
            item.setData(DATA_ID, id);
            return item;
        }

        throw new IllegalArgumentException(
                "Invalid contributionURI: " + contributionURI); //$NON-NLS-1$
    }

    /**
     * A missing or empty iconURI yields no icon; a malformed URI throws and stops loading.
     */
    private ImageDescriptor readIcon(Element element)
            throws MalformedURLException {
        ImageDescriptor icon;
        String iconURI = element.getAttribute(ATTR_ICON_URI);
        if (iconURI == null || "".equals(iconURI)) { //$NON-NLS-1$
            icon = null;
        } else {
            icon = ImageDescriptor.createFromURL(new URL(iconURI));
        }
        return icon;
    }

    /**
     * A label such as %title is looked up as title; when the key is absent the text is kept with
     * its %, and a missing attribute yields an empty string.
     */
    private String readLabel(Element element) {
        String label = element.getAttribute(ATTR_LABEL);
        if (label.startsWith("%")) { //$NON-NLS-1$
            String nativeLabel = nlsProperties.getProperty(label.substring(1));
            if (nativeLabel != null)
                label = nativeLabel;
        }
        return label;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DialogPage> getPages() {
        return pages;
    }
}
