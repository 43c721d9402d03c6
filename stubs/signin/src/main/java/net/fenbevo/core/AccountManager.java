// Host stand-in: the sign-in layer's account manager. There is no sign-in service, so the primary
// account is never signed in, has no properties and so never tells its listeners of a change.
package net.fenbevo.core;

public class AccountManager {

    private static final IAccount PRIMARY = new IAccount() {

        public Object getProperty(String key) {
            return null;
        }

        public boolean isAuthenticated() {
            return false;
        }

        public boolean isAuthenticationExpired() {
            return false;
        }

        public boolean isCnUser() {
            return false;
        }

        public void addAuthenticationListener(IAuthenticationListener listener) {
        }

        public void removeAuthenticationListener(IAuthenticationListener listener) {
        }
    };

    private AccountManager() {
    }

    public static IAccount getPrimaryAccount() {
        return PRIMARY;
    }

}
