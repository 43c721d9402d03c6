package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A popup below a control that says it is loading, while it passes the results of one search
 * session to the subclass, which closes it once what it waits for has come.
 */
public abstract class LoadingDialog extends PopupDialog {

    private final String sessionId;

    private final IconfinderListener listener = new IconfinderListener() {
        public void handlerIconfinderEvent(IconfinderEvent event) {
            handleIconfinderEvent(event);
        }
    };

    public LoadingDialog(Shell parent, String sessionId) {
        super(parent, SWT.NO_TRIM, true, false, false, false, false, null, null);
        this.sessionId = sessionId;
        IconfinderCore.getInstance().addIconfinderListener(sessionId, listener);
    }

    /**
     * Called on the thread that reports the result.
     */
    protected abstract void handleIconfinderEvent(IconfinderEvent event);

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        new Label(composite, SWT.NONE).setText(Messages.Iconfinder_LoadingState_label);
        return composite;
    }

    /**
     * Opens the popup just below the bounds, in display coordinates.
     */
    public int open(Rectangle bounds) {
        create();
        getShell().setLocation(bounds.x, bounds.y + bounds.height);
        return open();
    }

    @Override
    public boolean close() {
        IconfinderCore.getInstance().removeIconfinderListener(sessionId, listener);
        return super.close();
    }

}
