/*
 * Holds the style and theme editor's localized texts as public static strings. The static
 * initializer calls NLS.initializeMessages, which fills each field from the bundle entry whose key
 * equals the field name, so a field and its key must be renamed together. Code elsewhere reads
 * these fields directly, for example getAnonymousName and the operation labels.
 */
package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.osgi.util.NLS;

public class StyleEditorMessages extends NLS {
    /**
     * Base name of the properties bundle that NLS loads through this class's loader; the
     * locale-specific files share this base.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.styleeditor.messages"; //$NON-NLS-1$

    public static String AdvancedStylesViewer_NewStyle_text;

    /**
     * Text for the name of a duplicated style.
     */
    public static String DuplicateStyleHandler_NewName;

    public static String EditStyle_ProFeatureName;

    public static String RemoveWallpaper_toolTip;

    /**
     * Returned by StyleEditModel.getAnonymousName for URIs that do not start with "theme:".
     */
    public static String UntitledStyle_displayName;

    /**
     * Returned by StyleEditModel.getAnonymousName for URIs starting with "theme:".
     */
    public static String UntitledTheme_displayName;

    public static String SelectWallpaper_toolTip;

    /**
     * Title of the style editor dialog; the next field is its variant that includes the style's
     * display name.
     */
    public static String StyleEditorDialog_dialogTitle;

    public static String StyleEditorDialog_dialogTitle_withStyleDisplayName;

    public static String StyleEditorDialog_EditorTopSection_title;

    public static String StyleEditorDialog_NewStyle_UntitledName;

    public static String StyleEditorDialog_Save_buttonText;

    public static String StyleEditorDialog_SaveAsNewStyle_buttonText;

    /**
     * Warning text about saving a modified style before closing.
     */
    public static String StyleEditorDialog_SaveModifiedStyleBeforeClose_warningMessage;

    /**
     * Display names of the style types in the style viewer, one field per type.
     */
    public static String StyleEditorDialog_StyleViewer_StyleType_boundary;

    public static String StyleEditorDialog_StyleViewer_StyleType_Relationship;

    public static String StyleEditorDialog_StyleViewer_StyleType_sheet;

    public static String StyleEditorDialog_StyleViewer_StyleType_styles;

    public static String StyleEditorDialog_StyleViewer_StyleType_topic;

    public static String StyleEditorDialog_text;

    /**
     * Generic undo label, used when the changed key matches no property descriptor of the model's
     * type.
     */
    public static String StylePropertyChangeOperation_ModifyStyleProperty_actionName;

    /**
     * Bound by NLS.bind with the matching descriptor's display name to form the label of a
     * StylePropertyChangeOperation.
     */
    public static String StylePropertyChangeOperation_ModifyStyleProperty_actionName_withPropertyName;

    /**
     * Category names that group the style properties.
     */
    public static String StyleProperty_CategoryName_Basic;

    public static String StyleProperty_CategoryName_BorderProperties;

    public static String StyleProperty_CategoryName_LineProperties;

    public static String StyleProperty_CategoryName_MapProperties;

    public static String StyleProperty_CategoryName_ShapeProperties;

    public static String StyleProperty_CategoryName_TextProperties;

    public static String StyleProperty_CategoryName_WallpaperProperties;

    /**
     * Display names of the individual style properties, one field per property.
     */
    public static String StyleProperty_PropertyName_ArrowBeginShape;

    public static String StyleProperty_PropertyName_ArrowEndShape;

    public static String StyleProperty_PropertyName_BackgroundColor;

    public static String StyleProperty_PropertyName_BoundaryShape;

    public static String StyleProperty_PropertyName_FillColor;

    public static String StyleProperty_PropertyName_FontFamily;

    public static String StyleProperty_PropertyName_FontSize;

    public static String StyleProperty_PropertyName_FontStyle;

    public static String StyleProperty_PropertyName_FontWeight;

    public static String StyleProperty_PropertyName_GradientColor;

    public static String StyleProperty_PropertyName_LineColor;

    public static String StyleProperty_PropertyName_LinePattern;

    public static String StyleProperty_PropertyName_LineShape;

    public static String StyleProperty_PropertyName_LineWidth;

    public static String StyleProperty_PropertyName_MultiBranchColors;

    public static String StyleProperty_PropertyName_Name;

    public static String StyleProperty_PropertyName_Opacity;

    public static String StyleProperty_PropertyName_RelationshipShape;

    public static String StyleProperty_PropertyName_SummaryShape;

    public static String StyleProperty_PropertyName_TaperedLines;

    public static String StyleProperty_PropertyName_TextAlignment;

    public static String StyleProperty_PropertyName_TextColor;

    public static String StyleProperty_PropertyName_TextDecoration;

    public static String StyleProperty_PropertyName_TopicShape;

    public static String StyleProperty_PropertyName_Wallpaper;

    /**
     * Texts for shared property values such as none, system, default and normal; the fields after
     * them name specific font, decoration and branch color values.
     */
    public static String StyleProperty_PropertyValue_None;

    public static String StyleProperty_PropertyValue_System;

    public static String StyleProperty_PropertyValue_Default;

    public static String StyleProperty_PropertyValue_Normal;

    public static String StyleProperty_PropertyValue_FontStyle_Italic;

    public static String StyleProperty_PropertyValue_FontWeight_Bold;

    public static String StyleProperty_PropertyValue_TextDecoration_LineThrough;

    public static String StyleProperty_PropertyValue_TextDecoration_Underline;

    public static String StyleProperty_PropertyValue_TextDecoration_UnderlineAndLineThrough;

    public static String StyleProperty_PropertyValue_MultiBranchColors_MultipleColors;

    /**
     * Texts for the theme editor dialog's buttons, sections and dirty question.
     */
    public static String ThemeEditorDialog_ApplyButton_text;

    public static String ThemeEditorDialog_EditorTopSection_text;

    public static String ThemeEditorDialog_NewTheme_UntitledName;

    public static String ThemeEditorDialog_QuestionDialog_ForDirty_description;

    public static String ThemeEditorDialog_QuestionDialog_ForDirty_title;

    public static String ThemeEditorDialog_Save_text;

    public static String ThemeEditorDialog_SaveAs_text;

    /**
     * Display names of the style families inside a theme, one field per family.
     */
    public static String ThemeEditorDialog_StyleFamily_DisplayName_bundary;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_centralTopic;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_floatingTopic;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_mainTopic;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_map;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_relationship;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_subtopic;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_summary;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_summaryTopic;

    public static String ThemeEditorDialog_ThemesViewerSection_title;

    public static String ThemeEditorDialog_title;

    /**
     * Title texts for the kinds of map element, one field per kind.
     */
    public static String TitleText_Boundary;

    public static String TitleText_CentralTopic;

    public static String TitleText_FloatingTopic;

    public static String TitleText_MainTopic;

    public static String TitleText_Relationship;

    public static String TitleText_Subtopic;

    public static String TitleText_SummaryTopic;

    /**
     * Label of the button that selects a wallpaper.
     */
    public static String WallpaperPropertyEditor_SelectWallpaperButton_text;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, StyleEditorMessages.class);
    }

    /**
     * Private, so the class is never instantiated; it only carries the static fields.
     */
    private StyleEditorMessages() {
    }
}
