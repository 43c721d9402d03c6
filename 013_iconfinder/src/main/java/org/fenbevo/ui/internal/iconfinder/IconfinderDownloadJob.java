/*
 * Download job for Iconfinder requests that adjusts the HTTP exchange and reports to the model
 * page set through setCaller. Before connecting it can add an If-Modified-Since header and always
 * adds a client-version header. validateConnection classifies the response code. After the base
 * run, an error is logged, flagged on the caller and returned as OK, and cancelSearch is called on
 * the caller.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.fenbevo.ui.io.DownloadJob;
import org.fenbevo.ui.io.IDownloadTarget;

public class IconfinderDownloadJob extends DownloadJob {

    private long lastModificationTime;

    private IconfinderModelPage caller;

    public IconfinderDownloadJob(String jobName, String sourceURL,
            String targetPath, String pluginId) {
        super(jobName, sourceURL, targetPath, pluginId);
    }

    public IconfinderDownloadJob(String jobName, String sourceURL,
            String targetPath) {
        super(jobName, sourceURL, targetPath);
    }

    public IconfinderDownloadJob(String jobName, String sourceURL,
            IDownloadTarget targetHandle) {
        super(jobName, sourceURL, targetHandle, "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
    }

    public IconfinderDownloadJob(String jobName, String sourceURL,
            IDownloadTarget targetHandle, String pluginId) {
        super(jobName, sourceURL, targetHandle, pluginId);
    }

    /**
     * Turning ERROR into OK keeps the message and exception but makes severity-checking listeners,
     * such as DownloadJobPool's, treat the download as finished; the failure shows only in
     * caller.connectError. cancelSearch runs after every run, whatever the result.
     */
    protected IStatus run(IProgressMonitor progressMonitor) {
        IStatus status = super.run(progressMonitor);
        int severity = status.getSeverity();
        if (severity == IStatus.ERROR) {
            IconfinderActivator.log(status.getException(), null);
            if (caller != null) {
                caller.connectError = true;
            }
            status = new Status(IStatus.OK, getPluginId(), status.getMessage(),
                    status.getException());
        }

        if (caller != null) {
            caller.cancelSearch();
        }

        return status;
    }

    /**
     * Example: 200 returns null, 304 returns OK_STATUS, and 404 returns a WARNING reading "Failed
     * to download: 404". If reading the code throws, the stack trace is printed and the superclass
     * decides, as it does for connections that are not HTTP.
     */
    protected IStatus validateConnection(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            try {
                int respCode = httpConnection.getResponseCode();
                if (respCode >= 200 && respCode < 300) {
                    return null;
                } else if (respCode >= 300 && respCode < 400) {
                    return Status.OK_STATUS;
                }
                return new Status(IStatus.WARNING, "org.fenbevo.ui.iconfinder", //$NON-NLS-1$
                        "Failed to download: " + respCode); //$NON-NLS-1$
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.validateConnection(connection);
    }

    protected void setupConnection(URLConnection connection) {
        super.setupConnection(connection);
        // Zero, the default, means no time was set, so no conditional header is sent.
        if (lastModificationTime > 0)
            connection.setIfModifiedSince(lastModificationTime);
        connection.setRequestProperty("X-Client-Version", //$NON-NLS-1$
                System.getProperty("org.fenbevo.product.version", "FenbeVo")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setLastModificationTime(long lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }

    /**
     * Every such job reports the IconfinderCore singleton as its family, so job-manager calls by
     * family, such as cancel or join, reach all of them.
     */
    public boolean belongsTo(Object family) {
        return IconfinderCore.getInstance().equals(family);
    }

    void setCaller(IconfinderModelPage modelPage) {
        this.caller = modelPage;
    }

}
