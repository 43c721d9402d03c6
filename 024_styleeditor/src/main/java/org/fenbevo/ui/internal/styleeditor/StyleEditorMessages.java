/*
 * Holds the style editor's localized strings. NLS.initializeMessages in the static initializer
 * assigns each public static String field the bundle value whose key equals the field name. The
 * first access to any field triggers that loading, after which values are read as plain statics.
 * For example, StyleEditModel.getAnonymousName returns UntitledStyle_displayName or
 * UntitledTheme_displayName. The private constructor keeps the class from being instantiated.
 */
package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.osgi.util.NLS;

/**
 * @see org.eclipse.osgi.util.NLS#initializeMessages(String, Class)
 */
public class StyleEditorMessages extends NLS {

    /**
     * Bundle base name resolved through the class loader: messages.properties in this package,
     * plus locale variants such as messages_de.properties.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.styleeditor.messages";//$NON-NLS-1$

    /**
     * Fields must stay public, static and non-final for NLS to assign them. A field renamed
     * without its key is left holding NLS's missing-message text.
     */
    public static String AdvancedStylesViewer_NewStyle_text;

    public static String DuplicateStyleHandler_NewName;

    public static String EditStyle_ProFeatureName;

    public static String RemoveWallpaper_toolTip;

    /**
     * Fallback display name for anonymous styles in StyleEditModel.getAnonymousName and its
     * anonymous loading paths.
     */
    public static String UntitledStyle_displayName;

    /**
     * Fallback display name for anonymous URIs starting with "theme:" in
     * StyleEditModel.getAnonymousName.
     */
    public static String UntitledTheme_displayName;

    public static String SelectWallpaper_toolTip;

    public static String StyleEditorDialog_dialogTitle;

    public static String StyleEditorDialog_dialogTitle_withStyleDisplayName;

    public static String StyleEditorDialog_EditorTopSection_title;

    public static String StyleEditorDialog_NewStyle_UntitledName;

    public static String StyleEditorDialog_Save_buttonText;

    public static String StyleEditorDialog_SaveAsNewStyle_buttonText;

    public static String StyleEditorDialog_SaveModifiedStyleBeforeClose_warningMessage;

    public static String StyleEditorDialog_StyleViewer_StyleType_boundary;

    public static String StyleEditorDialog_StyleViewer_StyleType_Relationship;

    public static String StyleEditorDialog_StyleViewer_StyleType_sheet;

    public static String StyleEditorDialog_StyleViewer_StyleType_styles;

    public static String StyleEditorDialog_StyleViewer_StyleType_topic;

    public static String StyleEditorDialog_text;

    public static String StylePropertyChangeOperation_ModifyStyleProperty_actionName;

    public static String StylePropertyChangeOperation_ModifyStyleProperty_actionName_withPropertyName;

    public static String StyleProperty_CategoryName_Basic;

    public static String StyleProperty_CategoryName_BorderProperties;

    public static String StyleProperty_CategoryName_LineProperties;

    public static String StyleProperty_CategoryName_MapProperties;

    public static String StyleProperty_CategoryName_ShapeProperties;

    public static String StyleProperty_CategoryName_TextProperties;

    public static String StyleProperty_CategoryName_WallpaperProperties;

    public static String StyleProperty_CategoryName_InfomationProperties;

    public static String StyleProperty_PropertyName_ArrowBeginShape;

    public static String StyleProperty_PropertyName_ArrowEndShape;

    public static String StyleProperty_PropertyName_BackgroundColor;

    public static String StyleProperty_PropertyName_BoundaryShape;

    public static String StyleProperty_PropertyName_CalloutShape;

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

    public static String StyleProperty_PropertyName_TextCase;

    public static String StyleProperty_PropertyName_TextColor;

    public static String StyleProperty_PropertyName_TextDecoration;

    public static String StyleProperty_PropertyName_TopicShape;

    public static String StyleProperty_PropertyName_Wallpaper;

    public static String StyleProperty_PropertyName_ShowLabels;

    public static String StyleProperty_PropertyName_ShowNotes;

    public static String StyleProperty_PropertyName_ShowHyperlink;

    public static String StyleProperty_PropertyName_ShowTaskInfo;

    public static String StyleProperty_PropertyName_YellowBox_BackgroundColor;

    public static String StyleProperty_PropertyName_Legend_BackgroundColor;

    /**
     * Field names must match the bundle keys exactly, letter case included, or the lookup misses.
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

    public static String ThemeEditorDialog_ApplyButton_text;

    public static String ThemeEditorDialog_EditorTopSection_text;

    public static String ThemeEditorDialog_NewTheme_UntitledName;

    public static String ThemeEditorDialog_QuestionDialog_ForDirty_description;

    public static String ThemeEditorDialog_QuestionDialog_ForDirty_title;

    public static String ThemeEditorDialog_Save_text;

    public static String ThemeEditorDialog_SaveAs_text;

    /**
     * Field names are used as keys exactly as spelled, so this group must match the bundle keys
     * character for character.
     */
    public static String ThemeEditorDialog_StyleFamily_DisplayName_theme;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_bundary;

    public static String ThemeEditorDialog_StyleFamily_DisplayName_calloutTopic;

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

    public static String WallpaperPropertyEditor_SelectWallpaperButton_text;

    public static String TitleText_Boundary;

    public static String TitleText_CentralTopic;

    public static String TitleText_FloatingTopic;

    public static String TitleText_MainTopic;

    public static String TitleText_Relationship;

    public static String TitleText_Subtopic;

    public static String TitleText_SummaryTopic;

    static {
        // Runs once, when the class is initialized.
        NLS.initializeMessages(BUNDLE_NAME, StyleEditorMessages.class);
    }

    private StyleEditorMessages() {
    }

}
