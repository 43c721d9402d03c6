// Host stand-in: told when an account signs in or out.
package net.fenbevo.core;

public interface IAuthenticationListener {

    void onAuthenticated(IAccount account);

    void onUnauthenticated(IAccount account);

}
