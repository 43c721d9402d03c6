// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.ui.internal.auth;

import java.util.Map;

import net.fenbevo.core.IAccount;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The sign-in dialog; with no account service it only says so.
 */
public class AuthenticationDialog extends MessageDialog {

    public AuthenticationDialog(Shell shell, IAccount account, Map<String, Object> options) {
        super(shell, "Sign In", null, "No account service is available.", //$NON-NLS-1$ //$NON-NLS-2$
                MessageDialog.INFORMATION, 0, "OK"); //$NON-NLS-1$
    }

}
