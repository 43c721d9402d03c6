/*
 * Turns the styles in use on a mind map into a new user theme. The walk covers the sheet's own
 * style, every topic from the central topic down, each topic's boundaries and summaries, and the
 * sheet's relationships, all recorded at user weight. The default styles of the sheet's current
 * theme are added last at the lower base weight. Everything goes into one ThemeDescriptor, which
 * then builds the theme in the resource manager's user theme sheet. A map with no recordable style
 * yields null.
 */
package org.fenbevo.ui.internal.meggy;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

public class ThemeExtractor {

    /**
     * This weight is given to defaults taken from the sheet's existing theme, below the weight of
     * styles set directly on elements.
     */
    private static final int WEIGHT_BASE = 1;

    private static final int WEIGHT_USER = 2;

    /**
     * Static counter that numbers theme names across calls. It advances only when a theme is
     * created: the first extracted theme is bound with 1, the next with 2, and so on.
     */
    private static int INDEX = 1;

    private ThemeExtractor() {
        // Throwing blocks instantiation even by reflection; only the static methods are meant to
        // be used.
        throw new AssertionError();
    }

    public static IStyle extractThemeFrom(IMindMap mindmap) throws IOException {
        Assert.isLegal(mindmap != null);
        ThemeDescriptor themeDescriptor = new ThemeDescriptor();
        extractThemeContents(themeDescriptor, mindmap);

        // When nothing was recorded the method returns before the user theme sheet is touched, so
        // no empty theme gets stored there.
        if (themeDescriptor.isEmpty()) {
            return null;
        }
        IResourceManager resourceManager = MindMapUI.getResourceManager();
        IStyleSheet userThemeSheet = resourceManager.getUserThemeSheet();
        IStyle newTheme = themeDescriptor.createTheme(userThemeSheet);
        if (newTheme != null) {
            newTheme.setName(NLS.bind(Messages.Theme_name, INDEX));
            INDEX++;
        }
        return newTheme;
    }

    private static void extractThemeContents(ThemeDescriptor themeDescriptor,
            IMindMap mindmap) throws IOException {
        // User-set styles are recorded before the old theme's defaults. Because a family's type is
        // fixed by its first add, a family present in both takes its type from the element style.
        recordStyle(themeDescriptor, mindmap.getSheet(), mindmap, WEIGHT_USER);
        recordTopic(themeDescriptor, mindmap.getCentralTopic(), mindmap);
        for (IRelationship r : mindmap.getSheet().getRelationships()) {
            recordStyle(themeDescriptor, r, mindmap, WEIGHT_USER);
        }
        recordOldTheme(themeDescriptor, mindmap.getSheet().getTheme(), mindmap);
    }

    private static void recordStyle(ThemeDescriptor themeDescriptor,
            IStyled styleOwner, IMindMap mindmap, int weight)
            throws IOException {
        String family = MindMapUtils.getFamily(styleOwner, mindmap);
        IStyle sourceStyle = getStyle(styleOwner);
        // Elements with no style id, or whose id does not resolve, add nothing.
        if (sourceStyle == null)
            return;
        String type = styleOwner.getStyleType();
        recordStyle(themeDescriptor, sourceStyle, family, type, weight);
    }

    private static IStyle getStyle(IStyled styleOwner) {
        String styleId = styleOwner.getStyleId();
        if (styleId == null)
            return null;
        // Only workbook components can resolve the id through their owning workbook's style sheet;
        // any other styled object yields null.
        if (styleOwner instanceof IWorkbookComponent) {
            return ((IWorkbookComponent) styleOwner).getOwnedWorkbook()
                    .getStyleSheet().findStyle(styleId);
        }
        return null;
    }

    private static void recordStyle(ThemeDescriptor themeDescriptor,
            IStyle sourceStyle, String family, String type, int weight)
            throws IOException {
        // This guard matters because ThemeDescriptor.add asserts that all three arguments are
        // non-null, so a null family or type is skipped quietly instead of failing.
        if (sourceStyle != null && family != null && type != null) {
            themeDescriptor.add(sourceStyle, family, type, weight);
        }
    }

    private static void recordTopic(ThemeDescriptor themeDescriptor,
            ITopic topic, IMindMap mindmap) throws IOException {
        recordStyle(themeDescriptor, topic, mindmap, WEIGHT_USER);
        // The recursion is depth-first over all children, so its depth follows the depth of the
        // topic tree; each topic's boundaries and summaries are recorded after its subtree.
        for (ITopic child : topic.getAllChildren()) {
            recordTopic(themeDescriptor, child, mindmap);
        }
        for (IBoundary b : topic.getBoundaries()) {
            recordStyle(themeDescriptor, b, mindmap, WEIGHT_USER);
        }
        for (ISummary s : topic.getSummaries()) {
            recordStyle(themeDescriptor, s, mindmap, WEIGHT_USER);
        }
    }

    private static void recordOldTheme(ThemeDescriptor themeDescriptor,
            IStyle oldTheme, IMindMap mindmap) throws IOException {
        if (oldTheme == null)
            return;
        IStyleSheet styleSheet = mindmap.getSheet().getOwnedWorkbook()
                .getStyleSheet();
        // Each default entry maps a family key to a style id in the sheet's workbook.
        Iterator<Property> defaultStyleIt = oldTheme.defaultStyles();
        while (defaultStyleIt.hasNext()) {
            Property defaultStyle = defaultStyleIt.next();
            String family = defaultStyle.key;
            String styleId = defaultStyle.value;
            if (styleId != null) {
                IStyle style = styleSheet.findStyle(styleId);
                if (style != null) {
                    // No styled element exists here, so the type comes from the style itself.
                    themeDescriptor.add(style, family, style.getType(),
                            WEIGHT_BASE);
                }
            }
        }
    }

}
