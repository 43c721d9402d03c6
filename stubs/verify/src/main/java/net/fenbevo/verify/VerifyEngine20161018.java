// Host stand-in: the licence check of the host's licence layer. Like a licence server that refuses
// every request, it never finds a licence: every check ends in a validity with no feature.
package net.fenbevo.verify;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class VerifyEngine20161018 {

    private static final String PLUGIN_ID = "net.fenbevo.verify"; //$NON-NLS-1$

    /**
     * The result of every check: no feature, no holder, no key.
     */
    private static final IValidity NO_LICENSE = new IValidity() {

        public int getCode() {
            return 0;
        }

        public String getLicensedTo() {
            return null;
        }

        public ILicenseKeyHeader getLicenseKeyHeader() {
            return null;
        }

    };

    private static final List<IVerifyListener> listeners = new ArrayList<IVerifyListener>();

    private VerifyEngine20161018() {
    }

    /**
     * The listener is told of the result of every later check.
     */
    public static void addVerifyListener(IVerifyListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public static void removeVerifyListener(IVerifyListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Checks the licence for the features and tells the result to the registered listeners and
     * to the given one (once, also when it is registered). No licence is ever found, so the
     * result has the code 0.
     * 
     * @param featureKey
     *            the feature that asks, or <code>null</code>
     * @param actionName
     *            the action that asks, or <code>null</code>
     * @param requiredFeatures
     *            the bits of the features that would do
     * @param listener
     *            told of the result besides the registered listeners; may be <code>null</code>
     * @param mode
     *            how the check is asked for: 0 when a pro part opens, 1 from its buy and
     *            enter-licence links, 2 at start-up and on preference pages, 9 to show the licence
     */
    public static void verify20161018(String featureKey, String actionName,
            int requiredFeatures, IVerifyListener listener, int mode) {
        ILog.of(Platform.getBundle(PLUGIN_ID)).log(new Status(IStatus.INFO, PLUGIN_ID,
                "Not licensed: " + (featureKey == null ? actionName : featureKey))); //$NON-NLS-1$
        List<IVerifyListener> receivers;
        synchronized (listeners) {
            receivers = new ArrayList<IVerifyListener>(listeners);
        }
        if (listener != null && !receivers.contains(listener))
            receivers.add(listener);
        for (IVerifyListener receiver : receivers) {
            receiver.notifyValidity(NO_LICENSE);
        }
    }

}
