// Host stand-in: the listener of licence checks, from the host's licence layer.
package net.fenbevo.verify;

/**
 * Told of the result of a licence check. The call may come on any thread.
 */
public interface IVerifyListener {

    void notifyValidity(IValidity validity);

}
