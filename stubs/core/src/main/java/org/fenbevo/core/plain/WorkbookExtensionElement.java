// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;

/**
 * An element of a workbook extension's content.
 */
public class WorkbookExtensionElement implements IWorkbookExtensionElement {

    private final WorkbookExtension extension;

    private final String name;

    private WorkbookExtensionElement parent = null;

    private final List<IWorkbookExtensionElement> children = new ArrayList<IWorkbookExtensionElement>();

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    WorkbookExtensionElement(WorkbookExtension extension, String name) {
        this.extension = extension;
        this.name = name;
    }

    public IWorkbookExtension getExtension() {
        return extension;
    }

    public IWorkbook getOwnedWorkbook() {
        return extension.getWorkbook();
    }

    public List<IWorkbookExtensionElement> getChildren(String name) {
        List<IWorkbookExtensionElement> list = new ArrayList<IWorkbookExtensionElement>();
        for (IWorkbookExtensionElement child : children) {
            if (((WorkbookExtensionElement) child).name.equals(name))
                list.add(child);
        }
        return list;
    }

    public IWorkbookExtensionElement getFirstChild(String name) {
        List<IWorkbookExtensionElement> list = getChildren(name);
        return list.isEmpty() ? null : list.get(0);
    }

    public IWorkbookExtensionElement createChild(String name) {
        WorkbookExtensionElement child = new WorkbookExtensionElement(extension, name);
        addChild(child, -1);
        return child;
    }

    public void addChild(IWorkbookExtensionElement child, int index) {
        WorkbookExtensionElement element = (WorkbookExtensionElement) child;
        if (element.parent != null)
            element.parent.deleteChild(element);
        if (index < 0 || index > children.size())
            index = children.size();
        children.add(index, element);
        element.parent = this;
    }

    public void deleteChild(IWorkbookExtensionElement child) {
        if (children.remove(child))
            ((WorkbookExtensionElement) child).parent = null;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * The element's XML text.
     */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name); //$NON-NLS-1$
        for (Map.Entry<String, String> attribute : attributes.entrySet())
            xml.append(' ').append(attribute.getKey()).append("=\"") //$NON-NLS-1$
                    .append(escape(attribute.getValue())).append('"');
        xml.append('>');
        for (IWorkbookExtensionElement child : children)
            xml.append(child);
        return xml.append("</").append(name).append('>').toString(); //$NON-NLS-1$
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

}
