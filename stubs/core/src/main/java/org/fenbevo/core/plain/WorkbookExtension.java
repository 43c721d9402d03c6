// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;
import org.fenbevo.core.util.DOMUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data that a plug-in keeps with a workbook: an element tree under its provider name, with the
 * resources it refers to.
 */
public class WorkbookExtension implements IWorkbookExtension {

    private final Workbook workbook;

    private final String providerName;

    private WorkbookExtensionElement content;

    private final List<IResourceRef> resourceRefs = new ArrayList<IResourceRef>();

    WorkbookExtension(Workbook workbook, String providerName) {
        this.workbook = workbook;
        this.providerName = providerName;
        this.content = new WorkbookExtensionElement(this, "content"); //$NON-NLS-1$
    }

    Workbook getWorkbook() {
        return workbook;
    }

    public String getProviderName() {
        return providerName;
    }

    public IWorkbookExtensionElement getContent() {
        return content;
    }

    public void setContent(String xml) {
        content = new WorkbookExtensionElement(this, "content"); //$NON-NLS-1$
        if (xml == null)
            return;
        try {
            read(DOMUtils.loadDocument(new ByteArrayInputStream(xml
                    .getBytes(StandardCharsets.UTF_8))).getDocumentElement(), content);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void read(Element element, IWorkbookExtensionElement target) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            target.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                read((Element) child, target.createChild(child.getNodeName()));
        }
    }

    public void addResourceRef(IResourceRef ref) {
        resourceRefs.add(ref);
    }

    public void removeResourceRef(IResourceRef ref) {
        resourceRefs.remove(ref);
    }

}
