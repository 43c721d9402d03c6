package org.fenbevo.tests.styleeditor;

import static org.fenbevo.tests.styleeditor.StyleFixtures.findButton;
import static org.fenbevo.tests.styleeditor.StyleFixtures.findByName;
import static org.fenbevo.tests.styleeditor.StyleFixtures.press;
import static org.fenbevo.tests.styleeditor.StyleFixtures.userStyle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.commands.ModifyThemeCommand;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.styleeditor.AdvancedStylesViewer2;
import org.fenbevo.ui.internal.styleeditor.AdvancedThemesViewer;
import org.fenbevo.ui.internal.styleeditor.StyleEditModel;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog;
import org.fenbevo.ui.internal.styleeditor.ThemeEditorDialog2;
import org.fenbevo.ui.internal.views.ThemesView;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.properties.IPropertyEditingEntry;
import org.fenbevo.ui.properties.IPropertySource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class StyleEditorTest {

    private final IResourceManager resources = MindMapUI.getResourceManager();

    private StyleEditorDialog dialog;

    @AfterEach
    public void cleanUp() {
        if (dialog != null && dialog.getShell() != null)
            dialog.close();
        Workbench.page().hideView(Workbench.page().findView("org.fenbevo.ui.StylesView"));
        Workbench.page().hideView(Workbench.page().findView("org.fenbevo.ui.ThemesView"));
        StyleFixtures.clearUserSheets();
        resources.saveUserStyleSheet();
        resources.saveUserThemeSheet();
    }

    private StyleEditorDialog open(StyleEditorDialog newDialog) {
        dialog = newDialog;
        dialog.setBlockOnOpen(false);
        dialog.open();
        Workbench.processEvents();
        return dialog;
    }

    /** The table of the properties (name, value) that the dialog shows. */
    private Table propertyTable() {
        for (Table table : Workbench.find(dialog.getShell(), Table.class)) {
            if (table.getColumnCount() == 2)
                return table;
        }
        throw new AssertionError("no property table");
    }

    private static int indexOf(Table table, String text) {
        for (int i = 0; i < table.getItemCount(); i++) {
            if (text.equals(table.getItem(i).getText()))
                return i;
        }
        throw new AssertionError("no row " + text);
    }

    private TableItem row(String displayName) {
        Table table = propertyTable();
        return table.getItem(indexOf(table, displayName));
    }

    /** Sets the value as the table's value cell does, through the row's property source. */
    private void set(String displayName, String id, String value) {
        ((IPropertyEditingEntry) row(displayName).getData()).getAdapter(IPropertySource.class)
                .setPropertyValue(id, value);
    }

    private static void select(Table table, String text) {
        table.setSelection(indexOf(table, text));
        table.notifyListeners(SWT.Selection, null);
    }

    private ToolItem toolItem(String prefix) {
        for (ToolBar bar : Workbench.find(dialog.getShell(), ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (item.getText().replace("&", "").startsWith(prefix))
                    return item;
            }
        }
        throw new AssertionError("no tool item " + prefix);
    }

    private static void execute(String commandId) throws Exception {
        Workbench.processEvents();
        Workbench.window().getService(IHandlerService.class).executeCommand(commandId, null);
    }

    @Test
    public void styleEditorSavesIntoTheStyleOrAsANewUserStyle() throws Exception {
        IStyle style = userStyle("topic", "Mine", "fill-color", "#000000");
        open(new StyleEditorDialog(Workbench.window(), style, null));
        assertTrue(dialog.getShell().getData(StyleEditorDialog.STYLES_VIEWER_KEY) instanceof AdvancedStylesViewer2);
        set("Fill Color", "fill-color", "#FF0000");
        press(dialog.getShell(), "Save");
        assertEquals("#FF0000", style.getProperty("fill-color"));
        assertTrue(Files.readString(MindMapUIPlugin.getDefault().getStateLocation()
                .append("userStyles.xml").toFile().toPath()).contains("#FF0000"));

        open(new StyleEditorDialog(Workbench.window(), style, null));
        set("Font Size", "font-size", "20");
        press(dialog.getShell(), "Save As New Style");
        IStyle copy = findByName(resources.getUserStyleSheet(), "Mine", style);
        assertEquals("20", copy.getProperty("font-size"));
        assertNull(style.getProperty("font-size"));

        // The dialog edits the copy now; closing it changed asks, and No drops the change.
        set("Font Size", "font-size", "30");
        Widgets.whenOpen(MessageDialog.class, shell -> press(shell, "No"), () -> {
            press(dialog.getShell(), "Close");
            return null;
        });
        assertNull(dialog.getShell());
        assertEquals("20", copy.getProperty("font-size"));
    }

    @Test
    public void closingTheWindowOfAChangedStyleAsksToSaveIt() throws Exception {
        IStyle style = userStyle("topic", "Closed", "fill-color", "#000000");
        open(new StyleEditorDialog(Workbench.window(), style, null));
        set("Fill Color", "fill-color", "#FF0000");
        Widgets.whenOpen(MessageDialog.class, shell -> press(shell, "Yes"), () -> {
            dialog.getShell().close();
            return null;
        });
        assertNull(dialog.getShell());
        assertEquals("#FF0000", style.getProperty("fill-color"));
    }

    private static boolean test(String property, StyleEditModel model) throws Exception {
        return new TestExpression("org.fenbevo.ui.styleEditModel", property, null, null, true)
                .evaluate(new EvaluationContext(null, model)) == EvaluationResult.TRUE;
    }

    @Test
    public void undoAndRedoInTheStyleEditorFollowTheModel() throws Exception {
        IStyle style = userStyle("topic", "Undoable", "fill-color", "#000000");
        open(new StyleEditorDialog(Workbench.window(), style, null));
        StyleEditModel model = StyleEditModel.load(resources.toResourceURI(style), null);
        try {
            assertFalse(test("canUndo", model));
            set("Fill Color", "fill-color", "#FF0000");
            assertTrue(model.isDirty());
            assertTrue(test("canUndo", model));
            ToolItem undo = toolItem("Undo");
            assertTrue(undo.getText().endsWith("Modify Fill Color"));
            undo.notifyListeners(SWT.Selection, null);
            assertEquals("#000000", model.getPropertyValue("fill-color"));
            assertFalse(model.isDirty());
            assertTrue(test("canRedo", model));
            toolItem("Redo").notifyListeners(SWT.Selection, null);
            assertEquals("#FF0000", row("Fill Color").getText(1));
        } finally {
            model.unload();
        }
        Widgets.whenOpen(MessageDialog.class, shell -> press(shell, "No"), () -> {
            press(dialog.getShell(), "Close");
            return null;
        });
        assertEquals("#000000", style.getProperty("fill-color"));
    }

    @Test
    public void copyAndPasteCarryAPropertyValueOrItsDefault() throws Exception {
        IStyle style = userStyle("topic", "Clip", "fill-color", "#123456");
        open(new StyleEditorDialog(Workbench.window(), style, null));
        dialog.getShell().forceActive();
        Table table = propertyTable();
        select(table, "Fill Color");
        execute("org.eclipse.ui.edit.copy");
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            assertEquals("#123456", clipboard.getContents(TextTransfer.getInstance()));
        } finally {
            clipboard.dispose();
        }
        select(table, "Line Color");
        execute("org.eclipse.ui.edit.paste");
        assertEquals("#123456", row("Line Color").getText(1));

        select(table, "Font Size");
        execute("org.eclipse.ui.edit.copy");
        select(table, "Fill Color");
        execute("org.eclipse.ui.edit.paste");
        press(dialog.getShell(), "Save");
        assertNull(style.getProperty("fill-color"));
        assertEquals("#123456", style.getProperty("line-color"));
    }

    @Test
    public void themeEditorPassesThemeChangesToEachFamilyAndSavesAsANewTheme() throws Exception {
        IStyle defaultTheme = resources.getDefaultTheme();
        open(new ThemeEditorDialog2(Workbench.window(), defaultTheme, null));
        assertTrue(dialog.getShell().getData(StyleEditorDialog.STYLES_VIEWER_KEY) instanceof AdvancedThemesViewer);
        assertFalse(findButton(dialog.getShell(), "Save").isEnabled(), "a system theme is read-only");

        set("Font Size", "font-size", "20");
        Table families = null;
        for (Table table : Workbench.find(dialog.getShell(), Table.class)) {
            if (table.getItemCount() > 0 && "Whole Theme".equals(table.getItem(0).getText()))
                families = table;
        }
        select(families, "Central Topic");
        assertEquals("20", row("Font Size").getText(1));
        toolItem("Undo").notifyListeners(SWT.Selection, null);
        assertEquals("14", row("Font Size").getText(1), "undo gives the family its own old value");

        press(dialog.getShell(), "Save As");
        IStyle saved = findByName(resources.getUserThemeSheet(), "Default", null);
        assertEquals("14", saved.getDefaultStyle("centralTopic").getProperty("font-size"));
        assertEquals("20", saved.getDefaultStyle("mainTopic").getProperty("font-size"));
        assertEquals("12", defaultTheme.getDefaultStyle("mainTopic").getProperty("font-size"));
        assertTrue(findButton(dialog.getShell(), "Save").isEnabled());
        press(dialog.getShell(), "Close");
        assertNull(dialog.getShell());
    }

    @Test
    public void applyGivesTheActiveSheetTheEditedThemeUndoably() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        try {
            ISheet sheet = editor.getWorkbook().getSheets().get(0);
            editor.getCommandStack().execute(new ModifyThemeCommand(sheet, "defaultTheme"));
            open(new ThemeEditorDialog2(Workbench.window(), resources.getDefaultTheme(), null));
            set("Font Size", "font-size", "20");
            press(dialog.getShell(), "Apply");
            IStyle applied = findByName(resources.getUserThemeSheet(), "Default", null);
            assertEquals(applied.getId(), sheet.getTheme().getId());
            assertEquals("20", sheet.getTheme().getDefaultStyle("mainTopic")
                    .getProperty("font-size"));
            editor.getCommandStack().undo();
            assertEquals("defaultTheme", sheet.getTheme().getId());
        } finally {
            Workbench.closeOpenedEditors();
        }
    }

    private ThemesView showView(String viewId, IStyle selected) throws Exception {
        ThemesView view = (ThemesView) Workbench.page().showView(viewId);
        resources.saveUserStyleSheet();
        resources.saveUserThemeSheet();
        view.getViewer().setSelection(new StructuredSelection(selected));
        Workbench.page().activate(view);
        return view;
    }

    @Test
    public void duplicateCopiesTheSelectedStyleOrThemeAsItIsNow() throws Exception {
        IStyle highlight = resources.getSystemStyleSheet().findStyle("highlightTopic");
        ThemesView stylesView = showView("org.fenbevo.ui.StylesView", highlight);
        execute("org.fenbevo.ui.command.style.duplicate");
        IStyle copy = findByName(resources.getUserStyleSheet(), "Highlight Copy", null);
        assertEquals("#FFE680", copy.getProperty("fill-color"));
        assertEquals(List.of(copy), ((IStructuredSelection) stylesView.getViewer().getSelection()).toList());

        IStyle mine = userStyle("topic", "Mine", "fill-color", "#000000");
        showView("org.fenbevo.ui.StylesView", mine);
        execute("org.fenbevo.ui.command.style.duplicate");
        mine.setProperty("fill-color", "#FFFFFF");
        showView("org.fenbevo.ui.StylesView", mine);
        execute("org.fenbevo.ui.command.style.duplicate");
        List<String> copies = new ArrayList<String>();
        for (IStyle style : resources.getUserStyleSheet().getAllStyles()) {
            if ("Mine Copy".equals(style.getName()))
                copies.add(style.getProperty("fill-color"));
        }
        assertEquals(List.of("#000000", "#FFFFFF"), copies);

        IStyle theme = userStyle("theme", "Callouts");
        IStyle callout = resources.getUserThemeSheet().createStyle("topic");
        callout.setProperty("fill-color", "#00FF00");
        resources.getUserThemeSheet().addStyle(callout, "automatic-styles");
        theme.setDefaultStyleId("calloutTopic", callout.getId());
        showView("org.fenbevo.ui.ThemesView", theme);
        execute("org.fenbevo.ui.command.style.duplicate");
        IStyle themeCopy = findByName(resources.getUserThemeSheet(), "Callouts Copy", null);
        assertEquals("topic", themeCopy.getDefaultStyle("calloutTopic").getType());
        assertEquals("#00FF00", themeCopy.getDefaultStyle("calloutTopic").getProperty("fill-color"));
    }

    @Test
    public void renameEditsTheNameInTheActiveViewOrInTheEditorDialog() throws Exception {
        IStyle theme = userStyle("theme", "Old Name");
        ThemesView view = showView("org.fenbevo.ui.ThemesView", theme);
        execute("org.eclipse.ui.edit.rename");
        assertTrue(view.getViewer().isCellEditorActive());
        view.getViewer().cancelEditing();

        Workbench.page().activate(Workbench.startEditor());
        IStyle style = userStyle("topic", "Named");
        open(new StyleEditorDialog(Workbench.window(), style, null));
        dialog.getShell().forceActive();
        execute("org.eclipse.ui.edit.rename");
        assertTrue(((AdvancedStylesViewer2) dialog.getShell().getData(StyleEditorDialog.STYLES_VIEWER_KEY))
                .isCellEditorActive());
    }

}
