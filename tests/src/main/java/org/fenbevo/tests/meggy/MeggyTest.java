/*
 * Exercises the pro features against a new editor whose central topic gets two children, titled
 * "Red Apple" and "Pear". It covers style and theme extraction, workbook encryption, new, edited
 * and deleted themes and styles, web and image search, the pro-features activity, the upgrade
 * preference page and the pro perspective's layout. Gated entry points are run through the
 * StyleFixtures helpers behindGate and runBehindGate, while gatedCommandsDoNothingWithoutALicence
 * runs the same commands through the handler service and expects no effect. Opened browser URLs
 * are collected in RecordingBrowserSupport.OPENED, which is cleared before each test. Tests that
 * change the activity, a dialog or the perspective restore it in finally.
 */
package org.fenbevo.tests.meggy;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.fenbevo.tests.styleeditor.StyleFixtures.findButton;
import static org.fenbevo.tests.styleeditor.StyleFixtures.findByName;
import static org.fenbevo.tests.styleeditor.StyleFixtures.press;
import static org.fenbevo.tests.styleeditor.StyleFixtures.runBehindGate;
import static org.fenbevo.tests.styleeditor.StyleFixtures.userStyle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fenbevo.verify.ILicenseKeyHeader;
import net.fenbevo.verify.IValidity;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.tests.styleeditor.StyleFixtures;
import org.fenbevo.ui.commands.ModifyThemeCommand;
import org.fenbevo.ui.internal.editor.EncryptionDialog;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.meggy.BaseExtractThemeActionDelegate;
import org.fenbevo.ui.internal.meggy.DeleteStyleActionDelegate;
import org.fenbevo.ui.internal.meggy.DeleteThemeActionDelegate;
import org.fenbevo.ui.internal.meggy.ExtractThemeHandler;
import org.fenbevo.ui.internal.meggy.InsertImageFromWebActionDelegate;
import org.fenbevo.ui.internal.meggy.MeggyActivityHelper;
import org.fenbevo.ui.internal.meggy.NewThemeHandler;
import org.fenbevo.ui.internal.meggy.PropertySelector;
import org.fenbevo.ui.internal.meggy.SearchActionDelegate;
import org.fenbevo.ui.internal.meggy.SearchHandler;
import org.fenbevo.ui.internal.meggy.SearchWorkbooksActionDelegate;
import org.fenbevo.ui.internal.meggy.SecurityHandler;
import org.fenbevo.ui.internal.meggy.StyleExtractor;
import org.fenbevo.ui.internal.meggy.ThemeExtractor;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog2;
import org.fenbevo.ui.internal.styleeditor.ThemeEditorDialog2;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MeggyTest {

    /**
     * Activity id that the helper, the upgrade page and these tests switch on and off.
     */
    private static final String PRO_FEATURES = "org.fenbevo.ui.activities.proFeatures";

    /**
     * Shared resource manager whose user style and theme sheets are cleared and saved after every
     * test.
     */
    private final IResourceManager resources = MindMapUI.getResourceManager();

    private MindMapEditor editor;

    private ISheet sheet;

    private ITopic central;

    private ITopic apple;

    private ITopic pear;

    @BeforeEach
    public void openEditor() {
        editor = Workbench.openNewEditor();
        sheet = editor.getWorkbook().getSheets().get(0);
        central = sheet.getRootTopic();
        // The children are added straight to the model, not through the command stack.
        apple = addChild("Red Apple");
        pear = addChild("Pear");
        // Cleared after setup so each test sees only the URLs it opened itself.
        RecordingBrowserSupport.OPENED.clear();
    }

    private ITopic addChild(String title) {
        ITopic topic = editor.getWorkbook().createTopic();
        topic.setTitleText(title);
        central.add(topic, ITopic.ATTACHED);
        return topic;
    }

    @AfterEach
    public void cleanUp() {
        Workbench.closeOpenedEditors();
        // Clearing and then saving keeps the stored user sheets empty between tests too.
        StyleFixtures.clearUserSheets();
        resources.saveUserStyleSheet();
        resources.saveUserThemeSheet();
    }

    private void select(Object... elements) {
        // Shows the topics added since the editor opened, so that they can be selected.
        editor.commandStackChanged(editor.getCommandStack());
        // The selection provider gets the raw model elements, and the search and extraction code
        // reads them from there.
        editor.getSite().getSelectionProvider().setSelection(new StructuredSelection(elements));
    }

    /** Gives the central topic a style of the workbook with its own fill colour. */
    private void styleCentralTopic() {
        // The new style goes into the workbook's style sheet under "normal-styles", so its fill
        // colour competes with the theme's value in the extraction tests.
        IStyleSheet styles = editor.getWorkbook().getStyleSheet();
        IStyle own = styles.createStyle("topic");
        own.setProperty("fill-color", "#000000");
        styles.addStyle(own, "normal-styles");
        central.setStyleId(own.getId());
    }

    @Test
    public void extractStyleCopiesTheSelectedStyleWithThemeDefaultsAndOpensItInTheEditor()
            throws Exception {
        // Applying defaultTheme gives the extraction theme defaults to pick up, such as the fill
        // colour #2F5C8F checked below.
        editor.getCommandStack().execute(new ModifyThemeCommand(sheet, "defaultTheme"));
        select(central);
        List<Object> viewers = new ArrayList<Object>();
        // The first callback records the shell's data and its STYLES_VIEWER_KEY datum while the
        // dialog is open, and the extracted style is what the call returns.
        IStyle extracted = Widgets.whenOpen(StyleEditorDialog.class, shell -> {
            viewers.add(shell.getData());
            viewers.add(shell.getData(StyleEditorDialog.STYLES_VIEWER_KEY));
        }, () -> StyleExtractor.extractStyleFrom(editor));
        assertTrue(viewers.get(0) instanceof StyleEditorDialog2);
        assertNull(viewers.get(1), "the dialog has no list of styles");
        assertTrue(resources.getUserStyleSheet().getAllStyles().contains(extracted));
        assertTrue(extracted.getName().startsWith("Style "));
        assertEquals("#2F5C8F", extracted.getProperty("fill-color"));

        // Once the topic has its own style, its fill colour replaces the theme's, while other
        // values such as font-size 14 still come through.
        styleCentralTopic();
        IStyle imported = Widgets.whenOpen(StyleEditorDialog.class, shell -> {
        }, () -> StyleExtractor.extractStyleFrom(editor));
        assertEquals("#000000", imported.getProperty("fill-color"), "the topic's own value wins");
        assertEquals("14", imported.getProperty("font-size"));
        assertNotSame(imported, Widgets.whenOpen(StyleEditorDialog.class, shell -> {
        }, () -> StyleExtractor.extractStyleFrom(editor)), "each extraction is a new style");
    }

    @Test
    public void extractThemeVotesForTheValueOfMostWeightPerFamily() throws Exception {
        // With no theme applied and no own styles, there is nothing to extract.
        assertNull(ThemeExtractor.extractThemeFrom(editor.getAdapter(IMindMap.class)),
                "a map without styles gives no theme");
        editor.getCommandStack().execute(new ModifyThemeCommand(sheet, "defaultTheme"));
        styleCentralTopic();
        // The theme is built per topic family: the central topic takes the own fill colour, and
        // main topics keep #DCE6F2.
        IStyle theme = ThemeExtractor.extractThemeFrom(editor.getAdapter(IMindMap.class));
        assertSame(resources.getUserThemeSheet(), theme.getOwnedStyleSheet());
        assertTrue(theme.getName().startsWith("Theme "));
        assertEquals("#000000", theme.getDefaultStyle("centralTopic").getProperty("fill-color"));
        assertEquals("14", theme.getDefaultStyle("centralTopic").getProperty("font-size"));
        assertEquals("#DCE6F2", theme.getDefaultStyle("mainTopic").getProperty("fill-color"));

        // Weights add up per value: red gets 1 + 1 = 2 and blue gets 2, so the tie is settled by
        // the order in which values are first seen.
        PropertySelector selector = new PropertySelector();
        selector.add("red", 1);
        selector.add("blue", 2);
        selector.add("red", 1);
        assertEquals("red", selector.getResult(), "a tie goes to the value seen first");
    }

    @Test
    public void extractThemeOfTheThemesViewCanApplyTheThemeToTheSheet() throws Exception {
        editor.getCommandStack().execute(new ModifyThemeCommand(sheet, "defaultTheme"));
        styleCentralTopic();
        // The message dialog is answered with "Extract and Apply", so the returned theme is also
        // set on the sheet through the command stack, and undo brings back defaultTheme.
        IStyle theme = (IStyle) Widgets.whenOpen(MessageDialog.class,
                shell -> press(shell, "Extract and Apply"),
                () -> behindGate(new BaseExtractThemeActionDelegate(), "extractTheme",
                        Workbench.window().getShell(), editor.getAdapter(IMindMap.class),
                        editor.getCommandStack()));
        assertSame(resources.getUserThemeSheet(), theme.getOwnedStyleSheet());
        assertEquals(theme.getId(), sheet.getTheme().getId());
        assertEquals("#000000", sheet.getTheme().getDefaultStyle("centralTopic").getProperty("fill-color"));
        editor.getCommandStack().undo();
        assertEquals("defaultTheme", sheet.getTheme().getId());
    }

    @Test
    public void extractThemeEditsTheExtractedThemeThenRemovesItWithItsDefaultStyles()
            throws Exception {
        editor.getCommandStack().execute(new ModifyThemeCommand(sheet, "defaultTheme"));
        styleCentralTopic();
        List<IStyle> edited = new ArrayList<IStyle>();
        // Catches each theme.edit run: the theme comes from the command's resource URI parameter,
        // and its centralTopic default style is stored next to it. The list is emptied if either
        // is missing from the user theme sheet, so the later get(1) fails.
        IExecutionListener listener = new IExecutionListener() {
            public void preExecute(String commandId, ExecutionEvent event) {
                IStyle theme = (IStyle) resources.findResource(
                        event.getParameter("org.fenbevo.ui.resource.uri"));
                edited.add(theme);
                edited.add(theme.getDefaultStyle("centralTopic"));
                // Both are in the user theme sheet while they are edited.
                IStyleSheet sheet = resources.getUserThemeSheet();
                if (sheet.findStyle(edited.get(0).getId()) == null
                        || sheet.findStyle(edited.get(1).getId()) == null)
                    edited.clear();
            }

            public void postExecuteSuccess(String commandId, Object returnValue) {
            }

            public void postExecuteFailure(String commandId, ExecutionException exception) {
            }

            public void notHandled(String commandId, NotHandledException exception) {
            }
        };
        ICommandService commands = Workbench.window().getService(ICommandService.class);
        commands.getCommand("org.fenbevo.ui.command.theme.edit").addExecutionListener(listener);
        try {
            // What Modify > Extract Theme runs behind its licence check.
            runBehindGate(ExtractThemeHandler.class, 1, new ExtractThemeHandler(), editor);
        } finally {
            // Removed in finally so the listener cannot outlive this test.
            commands.getCommand("org.fenbevo.ui.command.theme.edit")
                    .removeExecutionListener(listener);
        }
        // While it was edited, the extracted central topic style held the own fill colour;
        // afterwards the theme and its default style are both gone from the user theme sheet.
        assertEquals("#000000", edited.get(1).getProperty("fill-color"));
        assertNull(resources.getUserThemeSheet().findStyle(edited.get(0).getId()));
        assertNull(resources.getUserThemeSheet().findStyle(edited.get(1).getId()));
    }

    @Test
    public void encryptSetsThePasswordTheDialogIsGiven() throws Exception {
        // What File > Encrypt Workbook... runs behind its licence check.
        Widgets.whenOpen(EncryptionDialog.class, shell -> {
            // Every text field of the dialog gets the same password before OK is pressed.
            for (Text field : Workbench.find(shell, Text.class))
                field.setText("secret");
            press(shell, "OK");
        }, () -> {
            runBehindGate(SecurityHandler.class, 1, new SecurityHandler(), editor);
            return null;
        });
        assertEquals("secret", editor.getWorkbook().getPassword());
    }

    @Test
    public void newThemeStartsFromTheDefaultThemeAndIsSavedByTheThemeEditor() throws Exception {
        // The new theme can be found through its resource URI but is not in the user theme sheet
        // until the editor saves it.
        IStyle theme = (IStyle) behindGate(new NewThemeHandler(), "newTheme");
        assertEquals("New Theme", theme.getName());
        assertEquals("defaultCentralTopic", theme.getProperty("centralTopic"));
        assertSame(theme, resources.findResource(resources.toResourceURI(theme)));
        assertFalse(resources.getUserThemeSheet().getAllStyles().contains(theme));

        ThemeEditorDialog2 dialog = new ThemeEditorDialog2(Workbench.window(), theme, null);
        // The dialog does not block, so the test can press Save on it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        press(dialog.getShell(), "Save");
        // The saved copy and its centralTopic default style belong to the user theme sheet and
        // keep the default theme's fill colour.
        IStyle saved = findByName(resources.getUserThemeSheet(), "New Theme", null);
        assertSame(resources.getUserThemeSheet(),
                saved.getDefaultStyle("centralTopic").getOwnedStyleSheet());
        assertEquals("#2F5C8F", saved.getDefaultStyle("centralTopic").getProperty("fill-color"));
        dialog.close();
    }

    @Test
    public void deleteRemovesOnlyUserStylesAndThemes() throws Exception {
        IViewPart stylesView = Workbench.page().showView("org.fenbevo.ui.StylesView");
        // The Styles view's menu must contribute the delete action; the view is hidden again once
        // that is checked.
        assertNotNull(stylesView.getViewSite().getActionBars().getMenuManager()
                .find("org.fenbevo.meggy.action.deleteStyle"));
        Workbench.page().hideView(stylesView);

        IStyle mine = userStyle("topic", "Mine");
        IStyle highlight = resources.getSystemStyleSheet().findStyle("highlightTopic");
        // An anonymous Action gives the delegate an IAction whose enabled state the test reads.
        IAction action = new Action() {
        };
        DeleteStyleActionDelegate styles = new DeleteStyleActionDelegate();
        // A system style alone disables deletion; a mix with a user style enables it, yet only the
        // user style is removed.
        styles.selectionChanged(action, new StructuredSelection(highlight));
        assertFalse(action.isEnabled());
        styles.selectionChanged(action, new StructuredSelection(new Object[] { mine, highlight }));
        assertTrue(action.isEnabled());
        behindGate(styles, "delete");
        assertNull(resources.getUserStyleSheet().findStyle(mine.getId()));
        assertSame(highlight, resources.getSystemStyleSheet().findStyle("highlightTopic"));

        IStyle myTheme = userStyle("theme", "My Theme");
        DeleteThemeActionDelegate themes = new DeleteThemeActionDelegate();
        // The blank theme alone disables deletion, and a mix loses only the user theme while the
        // default theme survives.
        themes.selectionChanged(action, new StructuredSelection(resources.getBlankTheme()));
        assertFalse(action.isEnabled());
        themes.selectionChanged(action, new StructuredSelection(new Object[] { myTheme,
                resources.getBlankTheme(), resources.getDefaultTheme() }));
        behindGate(themes, "delete");
        assertNull(resources.getUserThemeSheet().findStyle(myTheme.getId()));
        assertNotNull(resources.getDefaultTheme());
    }

    @Test
    public void imageSearchOpensTheSearchForTheSelectedTitles() throws Exception {
        InsertImageFromWebActionDelegate delegate = new InsertImageFromWebActionDelegate();
        IAction action = new Action() {
        };
        delegate.selectionChanged(action, new StructuredSelection(new Object[] { apple, pear }));
        assertTrue(action.isEnabled());
        behindGate(delegate, "insert");
        // The selected titles are joined with spaces that appear as '+', so "Red Apple" and "Pear"
        // give q=Red+Apple+Pear.
        assertEquals(List.of("http://www.imagesearch.example/imagesearch/?q=Red+Apple+Pear"),
                RecordingBrowserSupport.OPENED);
    }

    @Test
    public void webSearchLooksForTheSelectedTitles() throws Exception {
        select(apple, pear);
        IHandlerService handlers = Workbench.window().getService(IHandlerService.class);
        // The event carries the handler service's current state, so the handler sees the selection
        // that select set.
        behindGate(new SearchHandler(), "search", new ExecutionEvent(null,
                Collections.emptyMap(), null, handlers.getCurrentState()));
        assertEquals(List.of("http://www.websearch.example/search?q=Red+Apple+Pear"),
                RecordingBrowserSupport.OPENED);

        // The tool bar's Search in Web, behind its licence check.
        RecordingBrowserSupport.OPENED.clear();
        IAction action = new Action() {
        };
        SearchActionDelegate delegate = new SearchActionDelegate();
        delegate.selectionChanged(action, new StructuredSelection(new Object[] { apple, pear }));
        runBehindGate(SearchActionDelegate.class, 1, delegate);
        assertEquals(List.of("http://www.websearch.example/search?q=Red+Apple+Pear"),
                RecordingBrowserSupport.OPENED);
        // A selection with no titled element disables the action.
        delegate.selectionChanged(action, new StructuredSelection(new Object()));
        assertFalse(action.isEnabled(), "nothing titled, nothing to search");
    }

    @Test
    public void searchWorkbooksOpensTheSearchView() {
        // This action is run directly, with no licence check around it.
        SearchWorkbooksActionDelegate delegate = new SearchWorkbooksActionDelegate();
        IAction action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        delegate.run(action);
        IViewPart view = Workbench.page().findView("org.fenbevo.ui.SearchWorkbooksView");
        assertNotNull(view);
        Workbench.page().hideView(view);
    }

    @Test
    public void gatedCommandsDoNothingWithoutALicence() throws Exception {
        select(central);
        IHandlerService handlers = Workbench.window().getService(IHandlerService.class);
        // Each of the seven commands runs through the handler service with the central topic
        // selected.
        for (String commandId : List.of("org.fenbevo.meggy.command.extractStyle",
                "org.fenbevo.meggy.command.extractTheme", "org.fenbevo.meggy.command.newTheme",
                "org.fenbevo.meggy.command.searchInWeb",
                "org.fenbevo.meggy.command.encryptWorkbook", "org.fenbevo.ui.command.style.edit",
                "org.fenbevo.ui.command.theme.edit")) {
            handlers.executeCommand(commandId, null);
        }
        // None of the commands may leave a style, a theme, an opened URL or a password behind.
        assertTrue(resources.getUserStyleSheet().getAllStyles().isEmpty());
        assertTrue(resources.getUserThemeSheet().getAllStyles().isEmpty());
        assertTrue(RecordingBrowserSupport.OPENED.isEmpty());
        assertNull(editor.getWorkbook().getPassword());
    }

    /**
     * Builds a validity with only a code; the name and key header are null.
     */
    private static IValidity validity(final int code) {
        return new IValidity() {
            public int getCode() {
                return code;
            }

            public String getLicensedTo() {
                return null;
            }

            public ILicenseKeyHeader getLicenseKeyHeader() {
                return null;
            }
        };
    }

    private static boolean proFeaturesEnabled() {
        return PlatformUI.getWorkbench().getActivitySupport().getActivityManager()
                .getEnabledActivityIds().contains(PRO_FEATURES);
    }

    private static void setProFeaturesEnabled(boolean enabled) {
        IWorkbenchActivitySupport support = PlatformUI.getWorkbench().getActivitySupport();
        // Works on a copy of the enabled ids and hands the whole set back through
        // setEnabledActivityIds.
        Set<String> ids = new HashSet<String>(support.getActivityManager().getEnabledActivityIds());
        if (enabled)
            ids.add(PRO_FEATURES);
        else
            ids.remove(PRO_FEATURES);
        support.setEnabledActivityIds(ids);
    }

    @Test
    public void proFeaturesActivityIsOnAtStartAndALicensedResultTurnsItOn() throws Exception {
        // The activity is turned off first, so the test can see that init alone leaves it off and
        // that a validity with code 2 turns it on again.
        assertTrue(proFeaturesEnabled());
        setProFeaturesEnabled(false);
        try {
            MeggyActivityHelper helper = new MeggyActivityHelper();
            behindGate(helper, "init", PlatformUI.getWorkbench());
            assertFalse(proFeaturesEnabled(), "no licence found: no change");
            helper.notifyValidity(validity(2));
            assertTrue(proFeaturesEnabled());
            helper.postShutdown(PlatformUI.getWorkbench());
        } finally {
            // Puts the activity back on whatever happened, since other tests expect it on.
            setProFeaturesEnabled(true);
        }
    }

    @Test
    public void upgradePageShowsTheUnlicensedStateAndHidesProFeatures() {
        // The upgrade page opens without blocking so its widgets can be checked and pressed.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                Workbench.window().getShell(), "org.fenbevo.ui.preferencePage.upgrade", null,
                null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            Workbench.processEvents();
            assertTrue(findButton(dialog.getShell(), "Upgrade...").isVisible());
            Button hide = findButton(dialog.getShell(), "Hide pro features");
            assertFalse(hide.getSelection());
            // Ticking "Hide pro features" and applying it turns the activity off, and Restore
            // Defaults turns it back on and clears the tick.
            hide.setSelection(true);
            assertTrue(((PreferencePage) dialog.getSelectedPage()).performOk());
            assertFalse(proFeaturesEnabled());
            press(dialog.getShell(), "Restore Defaults");
            assertTrue(proFeaturesEnabled());
            assertFalse(hide.getSelection());
        } finally {
            dialog.close();
            setProFeaturesEnabled(true);
        }
    }

    /**
     * Finds the first placeholder of the view in the active perspective and returns the element id
     * of the stack that holds it; get(0) throws if the view has no placeholder.
     */
    private static String stackOf(String viewId) {
        MWindow window = Workbench.window().getService(MWindow.class);
        EModelService models = Workbench.window().getService(EModelService.class);
        MPlaceholder placeholder = models.findElements(models.getActivePerspective(window),
                viewId, MPlaceholder.class, null).get(0);
        return placeholder.getParent().getElementId();
    }

    @Test
    public void proPerspectiveHasAPlaceForEachOfItsViews() throws Exception {
        // The current perspective is kept so that finally can restore it after the pro perspective
        // is checked.
        IPerspectiveDescriptor before = Workbench.page().getPerspective();
        Workbench.page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId("org.fenbevo.ui.perspective.meggy"));
        try {
            assertEquals("bottom", stackOf("org.fenbevo.ui.ThemesView"));
            assertEquals("upRight", stackOf("org.fenbevo.ui.StylesView"));
            assertEquals("rightCenter", stackOf("org.fenbevo.ui.TaskInfoView"));
            // Showing the view must leave it in the stack the perspective gave it.
            Workbench.page().showView("org.fenbevo.ui.ThemesView");
            assertEquals("bottom", stackOf("org.fenbevo.ui.ThemesView"));
        } finally {
            Workbench.page().hideView(Workbench.page().findView("org.fenbevo.ui.ThemesView"));
            Workbench.page().setPerspective(before);
        }
    }

}
