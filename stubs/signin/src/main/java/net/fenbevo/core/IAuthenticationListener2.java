// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Asked before an account signs out; throwing InterruptedException vetoes the sign-out.
 */
public interface IAuthenticationListener2 {

    void preUnauthenticate(IProgressMonitor monitor, IAccount account) throws InterruptedException;

}
