// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.ui.internal.e4handlers;

import net.fenbevo.core.IAccount;

public class SignOutHandler {

    private SignOutHandler() {
    }

    /**
     * Signs the account out; no account is ever signed in here.
     */
    public static void signOut(IAccount account) {
    }

}
