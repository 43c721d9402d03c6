// Host stand-in: the licence layer's entry for gated actions. Like a licence server that refuses
// every request, it never finds a licence, so a gated action does not run.
package net.fenbevo.verify.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IPageChangedListener;

public class VerifyUI20141031 {

    private static final String PLUGIN_ID = "net.fenbevo.verify"; //$NON-NLS-1$

    private static final UsageDataCollector USAGE_DATA_COLLECTOR = new UsageDataCollector();

    private VerifyUI20141031() {
    }

    public static void runAction20141031(String actionName, int requiredFeatures,
            Runnable action) {
        runAction20141031(null, actionName, requiredFeatures, action);
    }

    /**
     * No licence is ever valid, so the action is refused and only logged.
     */
    public static void runAction20141031(String featureKey, String actionName,
            int requiredFeatures, Runnable action) {
        ILog.of(Platform.getBundle(PLUGIN_ID)).log(new Status(IStatus.INFO, PLUGIN_ID,
                "Not licensed: " + actionName)); //$NON-NLS-1$
    }

    /**
     * Refused like the form above: the action does not run and the listener is never told.
     */
    public static void runAction20141031(String featureKey, String actionName,
            int requiredFeatures, Runnable action, IPageChangedListener listener) {
        runAction20141031(featureKey, actionName, requiredFeatures, action);
    }

    public static UsageDataCollector getUsageDataCollector() {
        return USAGE_DATA_COLLECTOR;
    }

}
