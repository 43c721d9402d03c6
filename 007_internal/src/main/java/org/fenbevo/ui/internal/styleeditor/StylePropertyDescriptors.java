/*
 * Builds, once per process, a table from style type to the ordered property descriptors the style
 * editor shows for it. The constructor creates each shared descriptor once and registers a list
 * per type through put. getSingleton creates the single instance on first use.
 * getPropertyDescriptors hands out copies of the stored lists, so callers cannot change the table.
 */
package org.fenbevo.ui.internal.styleeditor;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.ui.properties.IPropertyDescriptor;

/**
 * The properties the style editor offers for each style type. The ids are the style property
 * keys; a theme offers the properties that it can pass on to all of its family styles at once.
 */
public class StylePropertyDescriptors {

    /**
     * Stays null until the first getSingleton call and is only assigned inside that synchronized
     * method.
     */
    private static StylePropertyDescriptors singleton = null;

    /**
     * Each array keeps the order in which its properties were passed to put, and callers receive
     * them in that order. Putting the same type twice would replace the earlier array.
     */
    private final Map<String, IPropertyDescriptor[]> descriptors = new HashMap<String, IPropertyDescriptor[]>();

    /**
     * Immutable pair of a style property key and its localized label. One instance may appear in
     * the lists of several style types.
     */
    private static final class Descriptor implements IPropertyDescriptor {

        private final String id;

        private final String displayName;

        /**
         * Neither argument is checked, so a null id or label is stored as given.
         */
        Descriptor(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

    }

    /**
     * Each shared descriptor is built once and reused in every list that names it. For example,
     * the same fontFamily object is listed for topic, boundary, relationship and theme.
     */
    private StylePropertyDescriptors() {
        IPropertyDescriptor fontFamily = new Descriptor("font-family", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_FontFamily);
        IPropertyDescriptor fontSize = new Descriptor("font-size", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_FontSize);
        IPropertyDescriptor fontWeight = new Descriptor("font-weight", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_FontWeight);
        IPropertyDescriptor fontStyle = new Descriptor("font-style", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_FontStyle);
        IPropertyDescriptor textColor = new Descriptor("color", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_TextColor);
        IPropertyDescriptor textDecoration = new Descriptor("text-decoration", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_TextDecoration);
        IPropertyDescriptor textAlignment = new Descriptor("text-align", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_TextAlignment);
        IPropertyDescriptor fillColor = new Descriptor("fill-color", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_FillColor);
        IPropertyDescriptor lineColor = new Descriptor("line-color", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_LineColor);
        IPropertyDescriptor lineWidth = new Descriptor("line-width", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_LineWidth);
        IPropertyDescriptor linePattern = new Descriptor("line-pattern", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_LinePattern);
        IPropertyDescriptor opacity = new Descriptor("opacity", //$NON-NLS-1$
                StyleEditorMessages.StyleProperty_PropertyName_Opacity);

        // The topic list has 14 entries. Its case, callout shape and line shape descriptors are
        // created here and appear in no other list.
        put("topic", fontFamily, fontSize, fontWeight, fontStyle, textColor, //$NON-NLS-1$
                textDecoration, textAlignment, new Descriptor("text-transform", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_TextCase),
                fillColor, shape(StyleEditorMessages.StyleProperty_PropertyName_TopicShape),
                new Descriptor("callout-shape-class", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_CalloutShape),
                lineColor, lineWidth, new Descriptor("line-class", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_LineShape));
        // The map list reuses only opacity. Its other four descriptors are created here and appear
        // in no other list.
        put("map", new Descriptor("background-color", //$NON-NLS-1$ //$NON-NLS-2$
                StyleEditorMessages.StyleProperty_PropertyName_BackgroundColor),
                new Descriptor("background-image", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_Wallpaper),
                opacity, new Descriptor("multi-line-colors", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_MultiBranchColors),
                new Descriptor("line-tapered", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_TaperedLines));
        // Boundary, relationship and summary each get their own shape descriptor. All of them
        // share the "shape-class" key but carry different labels.
        put("boundary", shape(StyleEditorMessages.StyleProperty_PropertyName_BoundaryShape), //$NON-NLS-1$
                fillColor, opacity, lineColor, lineWidth, linePattern, fontFamily, fontSize,
                textColor);
        put("relationship", //$NON-NLS-1$
                shape(StyleEditorMessages.StyleProperty_PropertyName_RelationshipShape),
                lineColor, lineWidth, linePattern, new Descriptor("arrow-begin-class", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_ArrowBeginShape),
                new Descriptor("arrow-end-class", //$NON-NLS-1$
                        StyleEditorMessages.StyleProperty_PropertyName_ArrowEndShape),
                fontFamily, fontSize, textColor);
        put("summary", shape(StyleEditorMessages.StyleProperty_PropertyName_SummaryShape), //$NON-NLS-1$
                lineColor, lineWidth);
        // The theme list has seven entries and reuses the topic shape label under the
        // "shape-class" key.
        put("theme", fontFamily, fontSize, textColor, fillColor, //$NON-NLS-1$
                shape(StyleEditorMessages.StyleProperty_PropertyName_TopicShape), lineColor,
                lineWidth);
    }

    /**
     * Every shape, whichever element it is of, is kept under "shape-class".
     */
    private static IPropertyDescriptor shape(String displayName) {
        // A fresh object is created on every call, so two shape descriptors are never the same
        // instance even when their labels match.
        return new Descriptor("shape-class", displayName); //$NON-NLS-1$
    }

    private void put(String styleType, IPropertyDescriptor... list) {
        // The varargs array is stored as passed, without a copy. Outside code never reaches it,
        // because getPropertyDescriptors returns only clones.
        descriptors.put(styleType, list);
    }

    public static synchronized StylePropertyDescriptors getSingleton() {
        // The check runs under the class lock, so two first callers cannot each build an instance.
        if (singleton == null)
            singleton = new StylePropertyDescriptors();
        return singleton;
    }

    /**
     * @return the descriptors of the style type; empty for an unknown type
     */
    public IPropertyDescriptor[] getPropertyDescriptors(String styleType) {
        IPropertyDescriptor[] list = descriptors.get(styleType);
        // The clone is shallow: callers may reorder or overwrite array slots freely, but the
        // descriptor objects stay shared. A null type also yields an empty array, since no null
        // key is ever stored.
        return list == null ? new IPropertyDescriptor[0] : list.clone();
    }

}
