// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.signin;

public class FenbeVoNet {

    private FenbeVoNet() {
    }

    /**
     * Opens the sign-up page of the account service; there is none to open.
     */
    public static void signUp() {
    }

}
