package org.fenbevo.core.internal.gallery;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ListenerList;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.internal.gallery.GalleryPlugin;
import org.fenbevo.ui.io.DownloadJob;

/**
 * The clip art gallery: the system groups shipped in the plug-in's resources folder, the groups of
 * the downloaded gallery sheet and the user's own groups, each user group a folder under
 * getPath("gallery"). Items of the gallery sheet whose file is missing are downloaded from their
 * source, at most four at a time.
 */
public class GalleryCore {

    public static final int STATUS_UNLOADED = 0;

    public static final int STATUS_LOADED = 1;

    public static final int STATUS_DOWNLOADING = 2;

    /**
     * The plug-in's folder of system groups, one sub-folder each.
     */
    private static final String RESOURCES_DIR = "org.fenbevo.ui.gallery.resources/"; //$NON-NLS-1$

    private static final String SHEET_FILE = "gallery.xml"; //$NON-NLS-1$

    private static final String DOWNLOADS_DIR = "downloads"; //$NON-NLS-1$

    private static final GalleryCore INSTANCE = new GalleryCore();

    private List<IGalleryGroup> systemGroups = new ArrayList<IGalleryGroup>();

    private List<IGalleryGroup> userGroups = new ArrayList<IGalleryGroup>();

    private GallerySheet sheet = null;

    private DownloadJobPool downloadJobPool = new DownloadJobPool();

    private int downloadingCount = 0;

    /**
     * The items of the current gallery sheet waiting for each running download, by target path.
     */
    private Map<String, List<DownloadedGalleryItem>> pendingItems = new HashMap<String, List<DownloadedGalleryItem>>();

    private int status = STATUS_UNLOADED;

    private ListenerList<IGalleryChangedListener> listeners = new ListenerList<IGalleryChangedListener>();

    private GalleryCore() {
    }

    public static GalleryCore getInstance() {
        return INSTANCE;
    }

    /**
     * The path of the file or folder of the name in the plug-in's state location.
     */
    public static String getPath(String name) {
        return GalleryPlugin.getDefault().getStateLocation().append(name)
                .toOSString();
    }

    public static boolean isImageFile(String fileName) {
        String name = fileName.toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") //$NON-NLS-1$ //$NON-NLS-2$
                || name.endsWith(".jpeg") || name.endsWith(".gif") //$NON-NLS-1$ //$NON-NLS-2$
                || name.endsWith(".bmp"); //$NON-NLS-1$
    }

    /**
     * Reads the groups anew and starts downloading the missing items of the gallery sheet. The
     * list of user groups stays the same list.
     */
    public void load() {
        List<DownloadJob> downloads = new ArrayList<DownloadJob>();
        List<Runnable> onFinish = new ArrayList<Runnable>();
        synchronized (this) {
            systemGroups.clear();
            addFolderGroups(systemGroups, getResourcesDir());
            userGroups.clear();
            File userDir = new File(getPath("gallery")); //$NON-NLS-1$
            FileUtils.ensureDirectory(userDir);
            addFolderGroups(userGroups, userDir);
            File sheetFile = new File(getPath(SHEET_FILE));
            sheet = sheetFile.isFile() ? GallerySheet.createFrom(sheetFile
                    .getAbsolutePath()) : GallerySheet.createEmpty();
            if (status == STATUS_UNLOADED)
                setStatus(STATUS_LOADED);
            collectMissingItems(downloads, onFinish);
        }
        // Scheduled outside the lock, which the jobs' callbacks take.
        for (int i = 0; i < downloads.size(); i++) {
            downloadJobPool.scheduleDownloadJob(downloads.get(i), onFinish.get(i));
        }
        fireGalleryChanged();
    }

    private File getResourcesDir() {
        URL url = GalleryPlugin.getDefault().getBundle().getEntry(RESOURCES_DIR);
        try {
            return url == null ? null : new File(FileLocator.toFileURL(url).getPath());
        } catch (IOException e) {
            GalleryPlugin.log(e, "Failed to read the system clip art"); //$NON-NLS-1$
            return null;
        }
    }

    private static void addFolderGroups(List<IGalleryGroup> groups, File dir) {
        File[] subDirs = dir == null ? null : dir.listFiles();
        if (subDirs == null)
            return;
        for (File subDir : subDirs) {
            if (subDir.isDirectory())
                groups.add(new LocalGalleryGroup(subDir, subDir.getName()));
        }
    }

    /**
     * A download job, and what to do when it ends, for each item of the gallery sheet whose file
     * is missing.
     */
    private void collectMissingItems(List<DownloadJob> downloads, List<Runnable> onFinish) {
        for (List<DownloadedGalleryItem> items : pendingItems.values())
            items.clear();
        for (IGalleryGroup group : sheet.getGalleryGroups()) {
            for (IGalleryItem item : group.getItems()) {
                final DownloadedGalleryItem downloadedItem = (DownloadedGalleryItem) item;
                String source = downloadedItem.getSourceURL();
                if (downloadedItem.getURL() != null || "".equals(source)) //$NON-NLS-1$
                    continue;
                String fileName = source.substring(source.lastIndexOf('/') + 1);
                final File target = new File(getPath(DOWNLOADS_DIR) + File.separator
                        + group.getSymbolicName(), fileName);
                List<DownloadedGalleryItem> items = pendingItems.get(target.getAbsolutePath());
                if (items != null) {
                    items.add(downloadedItem);
                    continue;
                }
                items = new ArrayList<DownloadedGalleryItem>();
                items.add(downloadedItem);
                pendingItems.put(target.getAbsolutePath(), items);
                downloadingCount++;
                setStatus(STATUS_DOWNLOADING);
                downloads.add(new DownloadJob(fileName, source, target.getAbsolutePath(),
                        GalleryPlugin.PLUGIN_ID));
                onFinish.add(new Runnable() {
                    public void run() {
                        downloadFinished(downloadedItem, target);
                    }
                });
            }
        }
    }

    private synchronized void downloadFinished(DownloadedGalleryItem item, File target) {
        List<DownloadedGalleryItem> items = pendingItems.remove(target.getAbsolutePath());
        if (target.isFile() && items != null && !items.isEmpty()) {
            for (DownloadedGalleryItem pending : items)
                pending.setPath(target.getAbsolutePath());
            try {
                sheet.save(getPath(SHEET_FILE));
            } catch (IOException e) {
                GalleryPlugin.log(e, "Failed to save the gallery sheet"); //$NON-NLS-1$
            }
            fireGalleryChanged();
        }
        if (--downloadingCount == 0)
            setStatus(STATUS_LOADED);
    }

    private void ensureLoaded() {
        if (status == STATUS_UNLOADED)
            load();
    }

    /**
     * The system groups, the groups of the gallery sheet, then the user groups.
     */
    public synchronized List<IGalleryGroup> getGalleryGroups() {
        ensureLoaded();
        List<IGalleryGroup> groups = new ArrayList<IGalleryGroup>(systemGroups);
        groups.addAll(sheet.getGalleryGroups());
        groups.addAll(userGroups);
        return groups;
    }

    /**
     * The live list of the user's groups: a group added to it is shown in the gallery.
     */
    public synchronized List<IGalleryGroup> getUserGalleryGroups() {
        ensureLoaded();
        return userGroups;
    }

    /**
     * Renames the user group's folder and puts the renamed group in its place. The group stays as
     * it is when the name is taken or leaves the gallery folder.
     */
    public synchronized IGalleryGroup renameUserGroup(IGalleryGroup group, String newName) {
        int index = userGroups.indexOf(group);
        if (index < 0)
            return group;
        File dir = ((LocalGalleryGroup) group).getFile();
        File newDir = new File(dir.getParentFile(), newName);
        if (!dir.getParentFile().equals(newDir.getParentFile()) || newDir.exists()
                || !dir.renameTo(newDir))
            return group;
        IGalleryGroup renamed = new LocalGalleryGroup(newDir, newName);
        userGroups.set(index, renamed);
        fireGalleryChanged();
        return renamed;
    }

    /**
     * Removes the user group and deletes its folder.
     */
    public synchronized void deleteUserGroup(IGalleryGroup group) {
        if (userGroups.remove(group))
            FileUtils.delete(((LocalGalleryGroup) group).getFile());
        fireGalleryChanged();
    }

    public int getStatus() {
        return status;
    }

    private void setStatus(int newStatus) {
        int oldStatus = status;
        if (oldStatus == newStatus)
            return;
        status = newStatus;
        for (IGalleryChangedListener listener : listeners) {
            listener.galleryStatusChanged(oldStatus, newStatus);
        }
    }

    public void addGalleryChangedlistener(IGalleryChangedListener listener) {
        listeners.add(listener);
    }

    public void removeGalleryChangedListener(IGalleryChangedListener listener) {
        listeners.remove(listener);
    }

    public void fireGalleryChanged() {
        for (IGalleryChangedListener listener : listeners) {
            listener.galleryGroupChanged();
        }
    }

}
