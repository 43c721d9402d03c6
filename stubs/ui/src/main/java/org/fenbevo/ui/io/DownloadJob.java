// Host stand-in: the download job of the host's UI.
package org.fenbevo.ui.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.fenbevo.ui.internal.MindMapUIPlugin;

/**
 * Downloads a URL into a file (written to a temporary file first, which replaces the file once the
 * download is complete; missing folders are made) or into a download target. Subclasses can set up the connection and check it before anything is read.
 */
public class DownloadJob extends Job {

    private final String sourceURL;

    private final String targetPath;

    private final IDownloadTarget target;

    private final String pluginId;

    public DownloadJob(String name, String sourceURL, String targetPath, String pluginId) {
        this(name, sourceURL, targetPath, null, pluginId);
    }

    public DownloadJob(String name, String sourceURL, String targetPath) {
        this(name, sourceURL, targetPath, MindMapUIPlugin.PLUGIN_ID);
    }

    public DownloadJob(String name, String sourceURL, IDownloadTarget target, String pluginId) {
        this(name, sourceURL, null, target, pluginId);
    }

    private DownloadJob(String name, String sourceURL, String targetPath, IDownloadTarget target,
            String pluginId) {
        super(name);
        this.sourceURL = sourceURL;
        this.targetPath = targetPath;
        this.target = target;
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /**
     * The target file's path, or null for a download target.
     */
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            URLConnection connection = new URL(sourceURL).openConnection();
            setupConnection(connection);
            IStatus status = validateConnection(connection);
            if (status != null)
                return status;
            File partFile = targetPath == null ? null : File.createTempFile("download", null); //$NON-NLS-1$
            try (InputStream in = connection.getInputStream();
                    OutputStream out = partFile == null ? target.openOutputStream()
                            : new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0 && !monitor.isCanceled()) {
                    out.write(buffer, 0, read);
                }
            }
            if (monitor.isCanceled()) {
                if (partFile != null)
                    partFile.delete();
                return Status.CANCEL_STATUS;
            }
            if (partFile != null) {
                new File(targetPath).getParentFile().mkdirs();
                Files.move(partFile.toPath(), new File(targetPath).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return Status.OK_STATUS;
        } catch (IOException e) {
            return new Status(IStatus.ERROR, pluginId, "Failed to download " + sourceURL, e); //$NON-NLS-1$
        }
    }

    /**
     * Sets timeouts; subclasses add their request headers.
     */
    protected void setupConnection(URLConnection connection) {
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
    }

    /**
     * @return null to go on with the download, else the status to end the job with
     */
    protected IStatus validateConnection(URLConnection connection) {
        return null;
    }

}
