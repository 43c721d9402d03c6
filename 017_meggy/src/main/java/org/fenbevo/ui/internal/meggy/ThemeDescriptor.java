/*
 * Builds a reusable theme style from styles gathered out of a workbook. Each added style is first
 * cloned into a private in-memory workbook. Its properties are then merged, with a caller-supplied
 * weight, into one StyleDescriptor per style family. createTheme asks each descriptor for a merged
 * style in that private workbook and clones the result into the target style sheet. It then links
 * each family to its new style through a "theme" style. Callers should check isEmpty before
 * createTheme, because an empty descriptor still produces and registers a theme.
 */
package org.fenbevo.ui.internal.meggy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.Core;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.CloneHandler;
import org.fenbevo.core.util.Property;

public class ThemeDescriptor {

    /**
     * Holds one descriptor per family key. A family appears here only after at least one of its
     * styles was cloned successfully.
     */
    private final Map<String, StyleDescriptor> defaultStyles = new HashMap<String, StyleDescriptor>();

    /**
     * Staging workbook on in-memory storage. Source styles are cloned into it in add, merged
     * styles are built in it in createTheme, and then they are cloned out, so the source and
     * target sheets never share style objects.
     */
    private final IWorkbook tempWorkbook;

    public ThemeDescriptor() {
        tempWorkbook = Core.getWorkbookBuilder().createWorkbook(
                new ByteArrayStorage());
    }

    public boolean isEmpty() {
        return defaultStyles.isEmpty();
    }

    /**
     * True once a style of the family has been added.
     */
    public boolean hasStyle(String family) {
        return defaultStyles.containsKey(family);
    }

    public void add(IStyle sourceStyle, String family, String type, int weight)
            throws IOException {
        Assert.isLegal(sourceStyle != null);
        Assert.isLegal(family != null);
        Assert.isLegal(type != null);
        CloneHandler cloneHandler = new CloneHandler().withStyleSheets(
                sourceStyle.getOwnedStyleSheet(),
                tempWorkbook.getStyleSheet());
        // A null clone returns before getStyleDescriptor runs, so the family is not registered and
        // isEmpty is unaffected.
        IStyle tempStyle = (IStyle) cloneHandler.cloneObject(sourceStyle);
        if (tempStyle == null)
            return;
        StyleDescriptor styleDescriptor = getStyleDescriptor(family, type);
        Iterator<Property> propIt = tempStyle.properties();
        while (propIt.hasNext()) {
            Property property = propIt.next();
            // Every property of the cloned style goes to the family's descriptor with the same
            // weight.
            styleDescriptor.add(property.key, property.value, weight);
        }
    }

    private StyleDescriptor getStyleDescriptor(String family, String type) {
        StyleDescriptor descriptor = defaultStyles.get(family);
        if (descriptor == null) {
            // The type is used only when a family is first seen, so later adds with another type
            // keep the first one.
            descriptor = new StyleDescriptor(type);
            defaultStyles.put(family, descriptor);
        }
        return descriptor;
    }

    public IStyle createTheme(IStyleSheet targetStyleSheet) throws IOException {
        Assert.isLegal(targetStyleSheet != null);
        CloneHandler cloneHandler = new CloneHandler().withStyleSheets(
                tempWorkbook.getStyleSheet(), targetStyleSheet);
        IStyle theme = targetStyleSheet.createStyle("theme"); //$NON-NLS-1$
        for (Map.Entry<String, StyleDescriptor> entry : defaultStyles
                .entrySet()) {
            String family = entry.getKey();
            StyleDescriptor styleDescriptor = entry.getValue();
            IStyle tempStyle = styleDescriptor.createStyle(tempWorkbook
                    .getStyleSheet());
            // A null clone is skipped, which leaves that family without a default style entry in
            // the theme.
            IStyle targetStyle = (IStyle) cloneHandler.cloneObject(tempStyle);
            if (targetStyle != null) {
                targetStyleSheet.addStyle(targetStyle,
                        "automatic-styles"); //$NON-NLS-1$
                theme.setDefaultStyleId(family, targetStyle.getId());
            }
        }
        // The theme is registered even when no family produced a style, for example when
        // defaultStyles is empty.
        targetStyleSheet.addStyle(theme, "master-styles"); //$NON-NLS-1$
        return theme;
    }
}
