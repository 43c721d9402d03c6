/*
 * At startup, registers on the UI thread as a verify listener and starts a verification. When a
 * validity notification arrives whose code shares a bit with 7, the "proFeatures" activity is
 * added to the enabled set. The helper also listens to the workbench so that it can unregister at
 * shutdown. activitySupport is non-null only after init succeeded and before shutdown.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.HashSet;
import java.util.Set;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;

public class MeggyActivityHelper
        implements IStartup, IWorkbenchListener, IVerifyListener {

    private IWorkbenchActivitySupport activitySupport;

    @Override
    public void earlyStartup() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench != null) {
            // syncExec runs init on the display thread and blocks until it finishes, so
            // activitySupport is set before the workbench listener is added.
            workbench.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    init(workbench);
                }
            });
            workbench.addWorkbenchListener(this);
        }
    }

    private void init(IWorkbench workbench) {
        activitySupport = workbench.getActivitySupport();
        if (activitySupport != null) {
            VerifyEngine20161018.addVerifyListener(this);
            VerifyEngine20161018.verify20161018(null, null, 7, null, 2);
        }
    }

    @Override
    public boolean preShutdown(IWorkbench workbench, boolean forced) {
        // Shutdown is never vetoed.
        return true;
    }

    @Override
    public void postShutdown(IWorkbench workbench) {
        if (activitySupport != null) {
            VerifyEngine20161018.removeVerifyListener(this);
            activitySupport = null;
        }
    }

    @Override
    public void notifyValidity(IValidity validity) {
        // For example, a code of 4 gives 4 & 7 = 4 and enables the activity, while a code of 8
        // gives 0 and changes nothing.
        if ((validity.getCode() & 7) != 0) {
            if (activitySupport != null) {
                // The enabled ids are copied into a new set and the new id is added, which has no
                // effect if it is already there. The whole set is then handed back, so the other
                // enabled activities stay enabled.
                Set<String> enabledActivityIds = new HashSet<String>(
                        activitySupport.getActivityManager()
                                .getEnabledActivityIds());
                enabledActivityIds.add("org.fenbevo.ui.activities.proFeatures"); //$NON-NLS-1$
                activitySupport.setEnabledActivityIds(enabledActivityIds);
            }
        }
    }

}
