// Host stand-in: the host's error log, the log of its mind-map UI plug-in.
package org.fenbevo.ui.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.fenbevo.ui.internal.MindMapUIPlugin;

public class Logger {

    private Logger() {
    }

    public static void log(Throwable e, String message) {
        ILog.of(Platform.getBundle(MindMapUIPlugin.PLUGIN_ID)).log(
                new Status(IStatus.ERROR, MindMapUIPlugin.PLUGIN_ID, message, e));
    }

}
