// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.ui.internal.e4handlers;

import net.fenbevo.core.IAccount;
import net.fenbevo.ui.internal.auth.AuthenticationDialog;

import org.eclipse.swt.widgets.Shell;

public class SignInHandler {

    public void signIn(Shell shell, IAccount account) {
        new AuthenticationDialog(shell, account, null).open();
    }

}
