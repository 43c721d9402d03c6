/*
 * Opens a style editor dialog for each style found for the command. execute wraps editStyles in a
 * Runnable and passes it to VerifyUI20141031.runAction20141031 along with a message and a number.
 * The dialogs therefore appear only if that call runs the Runnable.
 */
package org.fenbevo.ui.internal.handlers;

import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog;
import org.fenbevo.ui.internal.styleeditor.StyleEditorMessages;

public class EditStylesHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event)
            throws ExecutionException {
        VerifyUI20141031.runAction20141031(
                StyleEditorMessages.EditStyle_ProFeatureName, 7,
                new Runnable() {
                    @Override
                    public void run() {
                        editStyles(event);
                    }
                });
        return null;
    }

    private void editStyles(ExecutionEvent event) {
        List<IStyle> styles = MindMapHandlerUtil.findStyles(event);
        // With no styles or no active window, no dialog is created.
        if (styles.isEmpty())
            return;
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null)
            return;
        // The event's trigger is handed to every dialog as its owner.
        Object owner = event.getTrigger();
        // One dialog is created per style, in list order.
        for (IStyle style : styles) {
            StyleEditorDialog dialog = new StyleEditorDialog(window, style,
                    owner);
            dialog.open();
        }
    }

}
