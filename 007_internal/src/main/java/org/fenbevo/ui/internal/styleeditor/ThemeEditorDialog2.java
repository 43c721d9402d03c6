package org.fenbevo.ui.internal.styleeditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.IParameter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.commands.ModifyThemeCommand;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Edits a theme: the theme itself, whose changes pass on to all of its family styles, and each
 * family's default style. Save writes the theme anew into the user theme sheet, in place of the
 * edited one when that is a user theme; Save As keeps the edited one; Apply saves and makes the
 * theme that of the active editor's sheet.
 */
public class ThemeEditorDialog2 extends StyleEditorDialog {

    private static final int APPLY_ID = IDialogConstants.CLIENT_ID + 2;

    private static final String THEME = "theme"; //$NON-NLS-1$

    private static final String[] FAMILIES = { "map", "centralTopic", "mainTopic", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "subTopic", "calloutTopic", "floatingTopic", "summaryTopic", "boundary", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "relationship", "summary" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The models of the families' default styles, by family.
     */
    private final Map<String, StyleEditModel> familyModels = new LinkedHashMap<String, StyleEditModel>();

    private AdvancedThemesViewer themesViewer;

    private TableViewer familiesViewer;

    /**
     * @param resourceUriParameter
     *            the resource URI parameter of the command that opens the dialog; the dialog
     *            does not use it
     */
    public ThemeEditorDialog2(IWorkbenchWindow window, IStyle theme,
            IParameter resourceUriParameter) {
        super(window, theme);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(StyleEditorMessages.ThemeEditorDialog_title);
    }

    @Override
    protected String getEditorTitle() {
        return StyleEditorMessages.ThemeEditorDialog_EditorTopSection_text;
    }

    @Override
    protected Viewer createStyleViewer(Composite parent) {
        new Label(parent, SWT.NONE)
                .setText(StyleEditorMessages.ThemeEditorDialog_ThemesViewerSection_title);
        themesViewer = new AdvancedThemesViewer(parent);
        familiesViewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER);
        familiesViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        familiesViewer.setContentProvider(ArrayContentProvider.getInstance());
        familiesViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return getFamilyDisplayName((String) element);
            }
        });
        familiesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object family = ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (family != null)
                    showModel(THEME.equals(family) ? getModel() : familyModels.get(family));
            }
        });
        return themesViewer;
    }

    static String getFamilyDisplayName(String family) {
        switch (family) {
        case THEME:
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_theme;
        case "map": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_map;
        case "centralTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_centralTopic;
        case "mainTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_mainTopic;
        case "subTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_subtopic;
        case "calloutTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_calloutTopic;
        case "floatingTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_floatingTopic;
        case "summaryTopic": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_summaryTopic;
        case "boundary": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_bundary;
        case "relationship": //$NON-NLS-1$
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_relationship;
        default:
            return StyleEditorMessages.ThemeEditorDialog_StyleFamily_DisplayName_summary;
        }
    }

    /**
     * Loads the model of the theme and one of the default style of each family it has. A family
     * style is looked up in the theme's sheet, or else among the system themes' styles, which a
     * new theme refers to.
     */
    @Override
    protected void loadModels(IStyle theme) {
        super.loadModels(theme);
        IStyleSheet systemThemes = MindMapUI.getResourceManager().getSystemThemeSheet();
        List<String> shown = new ArrayList<String>();
        shown.add(THEME);
        for (String family : FAMILIES) {
            IStyle style = theme.getDefaultStyle(family);
            if (style == null)
                style = systemThemes.findStyle(theme.getProperty(family));
            if (style == null)
                continue;
            String displayName = getFamilyDisplayName(family);
            familyModels.put(family, StyleEditModel.loadAnonymousStyle(style,
                    StyleEditModel.generateAnonymousURI(style), displayName));
            shown.add(family);
        }
        familiesViewer.setInput(shown);
        familiesViewer.setSelection(new StructuredSelection(THEME));
    }

    @Override
    protected void unloadModels() {
        super.unloadModels();
        for (StyleEditModel familyModel : familyModels.values()) {
            familyModel.unload();
        }
        familyModels.clear();
    }

    @Override
    protected boolean isDirty() {
        for (StyleEditModel familyModel : familyModels.values()) {
            if (familyModel.isDirty())
                return true;
        }
        return super.isDirty();
    }

    @Override
    protected String[] getSaveLabels() {
        return new String[] { StyleEditorMessages.ThemeEditorDialog_SaveAs_text,
                StyleEditorMessages.ThemeEditorDialog_Save_text };
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, APPLY_ID, StyleEditorMessages.ThemeEditorDialog_ApplyButton_text,
                false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == APPLY_ID)
            apply();
        else
            super.buttonPressed(buttonId);
    }

    @Override
    protected String[] getSaveQuestion() {
        return new String[] { StyleEditorMessages.ThemeEditorDialog_QuestionDialog_ForDirty_title,
                StyleEditorMessages.ThemeEditorDialog_QuestionDialog_ForDirty_description };
    }

    @Override
    protected void save() {
        saveTheme(true);
    }

    @Override
    protected void saveAs() {
        saveTheme(false);
    }

    /**
     * Writes the models into a new theme of the user theme sheet, with a new default style per
     * family, and edits that theme. A user theme that was edited gives way to the new one when
     * replaced.
     */
    private void saveTheme(boolean replace) {
        IResourceManager resources = MindMapUI.getResourceManager();
        IStyleSheet sheet = resources.getUserThemeSheet();
        IStyle newTheme = sheet.createStyle(THEME);
        getModel().writeStyle(newTheme);
        for (Map.Entry<String, StyleEditModel> entry : familyModels.entrySet()) {
            IStyle newStyle = sheet.createStyle(entry.getValue().getType());
            entry.getValue().writeStyle(newStyle);
            sheet.addStyle(newStyle, "automatic-styles"); //$NON-NLS-1$
            newTheme.setDefaultStyleId(entry.getKey(), newStyle.getId());
        }
        sheet.addStyle(newTheme, "master-styles"); //$NON-NLS-1$
        IStyle oldTheme = getStyle();
        if (replace && oldTheme.getOwnedStyleSheet() == sheet) {
            for (Iterator<Property> it = oldTheme.defaultStyles(); it.hasNext();) {
                IStyle oldStyle = oldTheme.getDefaultStyle(it.next().key);
                if (oldStyle != null)
                    sheet.removeStyle(oldStyle);
            }
            sheet.removeStyle(oldTheme);
        }
        resources.saveUserThemeSheet();
        themesViewer.refreshThemes();
        setStyle(newTheme);
    }

    /**
     * Saves the theme and makes it the theme of the sheet of the active editor.
     */
    private void apply() {
        saveTheme(!getModel().isReadOnly());
        IEditorPart editor = getWindow().getActivePage() == null ? null
                : getWindow().getActivePage().getActiveEditor();
        IMindMap mindMap = MindMapUIPlugin.getAdapter(editor, IMindMap.class);
        if (editor instanceof IGraphicalEditor && mindMap != null)
            ((IGraphicalEditor) editor).getCommandStack().execute(
                    new ModifyThemeCommand(mindMap.getSheet(), getStyle().getId()));
    }

}
