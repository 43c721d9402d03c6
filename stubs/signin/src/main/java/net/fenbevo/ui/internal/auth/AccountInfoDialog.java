// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.ui.internal.auth;

import net.fenbevo.core.IAccount;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the account's user name.
 */
public class AccountInfoDialog extends MessageDialog {

    public AccountInfoDialog(Shell shell, IAccount account) {
        super(shell, "Account", null, String.valueOf(account.getProperty("user")), //$NON-NLS-1$ //$NON-NLS-2$
                MessageDialog.INFORMATION, 0, "OK"); //$NON-NLS-1$
    }

}
