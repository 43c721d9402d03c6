/*
 * Command handler that opens the advanced filter dialog. execute passes
 * VerifyUI20141031.runAction20141031 an action key, a message, the number 7 and a runnable; the
 * runnable builds the dialog on the active shell and opens it unless this handler's dialogOpened
 * flag is set. The dialog subclass sets that flag in open and clears it in close. execute always
 * returns null.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

public class OpenAvcancedFilterDialogHandler extends AbstractHandler {

    /**
     * Shared by every execute call on this handler instance, so it tracks whether a dialog opened
     * through this handler is still showing.
     */
    private boolean dialogOpened = false;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse
     * .core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        VerifyUI20141031.runAction20141031("AdvancedFilter", //$NON-NLS-1$
                Messages.OpenAvcancedFilterDialogHandler_Title_Tip,
                7, new Runnable() {

                    @Override
                    public void run() {
                        final AdvancedFilterDialog filterDialog = new AdvancedFilterDialog(
                                Display.getDefault().getActiveShell()) {
                            public int open() {
                                dialogOpened = true;
                                return super.open();
                            }

                            public boolean close() {
                                dialogOpened = false;
                                return super.close();
                            }
                        };
                        if (!dialogOpened) {
                            filterDialog.open();
                        }
                    }
                }, null);
        return null;
    }

}
