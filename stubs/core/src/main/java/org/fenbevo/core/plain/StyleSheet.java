// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.fenbevo.core.Core;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The styles a sheet owns, by id, and the group of each added one. Saved as
 * 
 * <pre>
 * &lt;styles&gt;
 *   &lt;style id=".." type=".." name=".." group=".."&gt;&lt;property key=".." value=".."/&gt;&lt;/style&gt;
 * &lt;/styles&gt;
 * </pre>
 */
public class StyleSheet implements IStyleSheet {

    static final String TAG_STYLES = "styles"; //$NON-NLS-1$

    private final Map<String, Style> styles = new LinkedHashMap<String, Style>();

    private final Map<IStyle, String> groups = new LinkedHashMap<IStyle, String>();

    public IStyle findStyle(String id) {
        return id == null ? null : styles.get(id);
    }

    public IStyle createStyle(String type) {
        return createStyle(Core.getIdFactory().createId(), type);
    }

    private Style createStyle(String id, String type) {
        Style style = new Style(this, id, type);
        styles.put(id, style);
        return style;
    }

    public void addStyle(IStyle style, String group) {
        if (style.getOwnedStyleSheet() != this)
            throw new IllegalArgumentException("The style belongs to another sheet"); //$NON-NLS-1$
        groups.put(style, group);
    }

    public void removeStyle(IStyle style) {
        groups.remove(style);
        styles.remove(style.getId());
    }

    public IStyle importStyle(IStyle source) {
        return importStyle(source,
                "theme".equals(source.getType()) ? "master-styles" : "normal-styles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private IStyle importStyle(IStyle source, String group) {
        IStyle existing = findStyle(source.getId());
        if (existing != null)
            return existing;
        Style copy = createStyle(source.getId(), source.getType());
        copy.setName(source.getName());
        for (Iterator<Property> it = source.properties(); it.hasNext();) {
            Property p = it.next();
            copy.setProperty(p.key, p.value);
        }
        for (Iterator<Property> it = source.defaultStyles(); it.hasNext();) {
            IStyle defaultStyle = source.getDefaultStyle(it.next().key);
            if (defaultStyle != null)
                importStyle(defaultStyle, "automatic-styles"); //$NON-NLS-1$
        }
        addStyle(copy, group);
        return copy;
    }

    public Set<IStyle> getStyles(String group) {
        Set<IStyle> result = new LinkedHashSet<IStyle>();
        for (Map.Entry<IStyle, String> entry : groups.entrySet()) {
            if (entry.getValue().equals(group))
                result.add(entry.getKey());
        }
        return result;
    }

    public Collection<IStyle> getAllStyles() {
        return new ArrayList<IStyle>(groups.keySet());
    }

    /**
     * Writes the sheet as its own XML document. The stream is not closed.
     */
    public void save(OutputStream output) throws IOException {
        Document document = WorkbookContent.newDocumentBuilder().newDocument();
        document.appendChild(write(document));
        WorkbookContent.transform(document, output);
    }

    Element write(Document document) {
        Element root = document.createElement(TAG_STYLES);
        for (Map.Entry<IStyle, String> entry : groups.entrySet()) {
            IStyle style = entry.getKey();
            Element element = document.createElement("style"); //$NON-NLS-1$
            element.setAttribute("id", style.getId()); //$NON-NLS-1$
            element.setAttribute("type", style.getType()); //$NON-NLS-1$
            element.setAttribute("name", style.getName()); //$NON-NLS-1$
            element.setAttribute("group", entry.getValue()); //$NON-NLS-1$
            for (Iterator<Property> it = style.properties(); it.hasNext();) {
                Property p = it.next();
                Element property = document.createElement("property"); //$NON-NLS-1$
                property.setAttribute("key", p.key); //$NON-NLS-1$
                property.setAttribute("value", p.value); //$NON-NLS-1$
                element.appendChild(property);
            }
            root.appendChild(element);
        }
        return root;
    }

    void read(Element root) {
        NodeList list = root.getElementsByTagName("style"); //$NON-NLS-1$
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            Style style = createStyle(element.getAttribute("id"), //$NON-NLS-1$
                    element.getAttribute("type")); //$NON-NLS-1$
            style.setName(element.getAttribute("name")); //$NON-NLS-1$
            NodeList properties = element.getElementsByTagName("property"); //$NON-NLS-1$
            for (int j = 0; j < properties.getLength(); j++) {
                Element property = (Element) properties.item(j);
                style.setProperty(property.getAttribute("key"), //$NON-NLS-1$
                        property.getAttribute("value")); //$NON-NLS-1$
            }
            addStyle(style, element.getAttribute("group")); //$NON-NLS-1$
        }
    }

}
