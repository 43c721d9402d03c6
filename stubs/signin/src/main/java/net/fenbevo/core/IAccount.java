// Host stand-in: an account of the sign-in layer.
package net.fenbevo.core;

public interface IAccount {

    Object getProperty(String key);

    boolean isAuthenticated();

    boolean isAuthenticationExpired();

    boolean isCnUser();

    void addAuthenticationListener(IAuthenticationListener listener);

    void removeAuthenticationListener(IAuthenticationListener listener);

}
