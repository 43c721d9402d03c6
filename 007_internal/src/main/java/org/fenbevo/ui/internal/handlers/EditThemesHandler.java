/*
 * Opens a theme editor dialog for each style found for the command, through the same
 * VerifyUI20141031.runAction20141031 call used for style editing. editStyles needs an active
 * window and page, and it looks up an optional resource URI parameter on the command. Each
 * ThemeEditorDialog2 is given the window, the style and that parameter.
 */
package org.fenbevo.ui.internal.handlers;

import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.styleeditor.StyleEditorMessages;
import org.fenbevo.ui.internal.styleeditor.ThemeEditorDialog2;

public class EditThemesHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event)
            throws ExecutionException {
        VerifyUI20141031.runAction20141031(
                StyleEditorMessages.EditStyle_ProFeatureName, 7,
                new Runnable() {
                    public void run() {
                        editStyles(event);
                    }
                });
        return null;
    }

    private void editStyles(ExecutionEvent event) {
        List<IStyle> styles = MindMapHandlerUtil.findStyles(event);
        // With no styles found, the window and command are not consulted at all.
        if (styles.isEmpty())
            return;
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null)
            return;
        IWorkbenchPage page = window.getActivePage();
        // Without an active page the command does nothing, even when styles were found.
        if (page == null)
            return;
        String resourceUriParamId = "org.fenbevo.ui.resource.uri"; //$NON-NLS-1$
        IParameter resourceUriParam = null;
        // The parameter is optional. When the command does not define it, NotDefinedException is
        // swallowed and the dialogs receive null instead.
        try {
            resourceUriParam = event.getCommand()
                    .getParameter(resourceUriParamId);
        } catch (NotDefinedException ignore) {
        }
        // One dialog is created per style, in list order, and every one of them gets the same
        // parameter object.
        for (IStyle style : styles) {
            ThemeEditorDialog2 dialog = new ThemeEditorDialog2(window, style,
                    resourceUriParam);
            dialog.open();
        }
    }

}
