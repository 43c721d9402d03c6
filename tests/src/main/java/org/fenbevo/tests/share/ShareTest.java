package org.fenbevo.tests.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.net.util.LinkUtils;
import org.fenbevo.internal.share.GeneralSharePlugin;
import org.fenbevo.internal.share.Info;
import org.fenbevo.internal.share.dialogs.ShareToDialog;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ShareTest {

    private static final String LINK = "http://localhost/share/abc123";

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
        GeneralSharePlugin.getDefault().getPreferenceStore()
                .setToDefault("org.fenbevo.share.dialog.defaultLanguageChannel");
    }

    @Test
    public void shareCommandOpensTheDialogOnTheActiveMapAndOkStartsTheUpload() throws Throwable {
        MindMapEditor editor = Workbench.openNewEditor();
        editor.getWorkbook().getSheets().get(0).getRootTopic().setTitleText("Plan");
        final List<Object> seen = new ArrayList<Object>();
        Widgets.whenOpen(ShareToDialog.class, shell -> {
            seen.add(Workbench.find(shell, Text.class).get(0).getText());
            Widgets.press(shell, "Share");
            seen.add(Widgets.button(shell, "Share").isEnabled());
            seen.add(Workbench.find(shell, Label.class).stream()
                    .anyMatch(label -> "Uploading...".equals(label.getText())));
        }, () -> Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.command.share", null));
        assertEquals(List.of("Plan", false, true), seen);
    }

    @Test
    public void okStoresTheFieldsAndTheLinkAndEmbedCodeViewsShowTheUpload() throws Throwable {
        Info info = new Info();
        final List<Object> seen = new ArrayList<Object>();
        Widgets.whenOpen(ShareToDialog.class, shell -> {
            Workbench.find(shell, Text.class).get(0).setText("");
            Combo combo = Workbench.find(shell, Combo.class).get(0);
            combo.select(2);
            combo.notifyListeners(SWT.Selection, new Event());
            Widgets.press(shell, "OK");
            ((ShareToDialog) shell.getData()).showLink(LINK);
            seen.add(Workbench.find(shell, Text.class).get(0).getText());
            seen.add(Widgets.button(shell, "OK") == null);
            seen.add(Widgets.button(shell, "Close") != null);
        }, () -> open(info, () -> seen.add("callback")));
        assertEquals(List.of("callback", LINK, true, true), seen);
        assertEquals("Plan", info.getString("Title"));
        assertEquals("", info.getString("Description"));
        assertEquals("fr", info.getString("Share/LanguageChannel"));

        // The channel chosen last is the next dialog's default.
        seen.clear();
        Widgets.whenOpen(ShareToDialog.class, shell -> {
            seen.add(Workbench.find(shell, Combo.class).get(0).getSelectionIndex());
            ((ShareToDialog) shell.getData()).showEmbedCode(LINK);
            seen.add(Workbench.find(shell, Text.class).get(0).getText());
        }, () -> open(new Info(), null));
        assertEquals(List.of(2, "<iframe src=\"" + LinkUtils.getLinkByUser(false, true, true,
                "/embed/abc123") + "\" width=\"900px\" height=\"540px\"></iframe>"), seen);
    }

    private static int open(Info info, ShareToDialog.DialogCallback callback) {
        return new ShareToDialog(Workbench.window().getShell(), info, "Share", "Share the map",
                "Once uploaded, the map can be opened at its link.", "OK", "Plan", null)
                        .open(callback);
    }

}
