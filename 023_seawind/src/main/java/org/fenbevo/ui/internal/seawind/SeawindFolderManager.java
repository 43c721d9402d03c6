/*
 * Keeps a tree of SeawindFolder and SeawindFile nodes under one root, tracks which folder is
 * current, and applies create, rename, move and remove edits that stamp modification times. init
 * places every workbook of a working set that is not yet in the tree at the root. save writes the
 * tree as JSON once both storage and path have been set. The static helpers flatten a tree into
 * path sets and rebuild a tree from paths. mergeFolders uses them for a three-way merge of new,
 * base and remote trees, then copies folder times over.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.json.JSONObject;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.MonitoredOutputTarget;
import org.fenbevo.seawind.internal.core.SPath;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.seawind.internal.core.SeawindWorkingSet;

public class SeawindFolderManager {

    private SeawindFolder seawindFolderRoot;

    /**
     * Null until first read; getCurrentFolderPath then fills it with the root's path.
     */
    private String currentFolderPath;

    private IStorage storage;

    /**
     * Target path for save, which writes nothing unless both this and storage are set.
     */
    private String path;

    public SeawindFolderManager(JSONObject folderObject) {
        this.seawindFolderRoot = new SeawindFolder(folderObject);

    }

    /**
     * Matching is by identifier: a workbook whose id already appears as a file anywhere in the
     * tree is left where it is, and any other workbook gets a new file at the root. A second call
     * with the same working set adds nothing.
     */
    public void init(SeawindWorkingSet workingSet) {
        Set<SeawindFile> managedLeafs = collectLeafs(seawindFolderRoot,
                new HashSet<SeawindFile>());
        HashSet<String> managedLeafIds = new HashSet<String>();
        for (SeawindFile sf : managedLeafs) {
            managedLeafIds.add(sf.getIdentifier());
        }
        List<SeawindWorkbook> workbooks = workingSet.getWorkbooks();
        for (SeawindWorkbook workbook : workbooks) {
            if (!managedLeafIds.contains(workbook.getId())) {
                SeawindFile seawindFile = new SeawindFile(
                        workbook.getId());
                seawindFolderRoot.addFile(seawindFile);
            }
        }
    }

    public SeawindFolder getRootSeawindFolder() {
        return this.seawindFolderRoot;
    }

    public void replaceRoot(SeawindFolder folder) {
        this.seawindFolderRoot = folder;
    }

    public String getCurrentFolderPath() {
        if (this.currentFolderPath == null) {
            this.currentFolderPath = this.getRootSeawindFolder().getPath();
        }
        return this.currentFolderPath;
    }

    /**
     * getCurrentFolderPath runs first so the field is filled before comparing. Passing null stores
     * null, and the next read falls back to the root path again.
     */
    public void setCurrentFolderPath(String currentFolderPath) {
        // if the folder changes , just set it
        // otherwise do nothing
        if (!getCurrentFolderPath().equals(currentFolderPath)) {
            this.currentFolderPath = currentFolderPath;
        }
    }

    /**
     * A null path and a path that matches no folder both return the root, so callers cannot tell a
     * miss from the root. collectFolders leaves out the folder it starts from, which is why the
     * root is added by hand.
     */
    public SeawindFolder getSeawindFolder(String folderPath) {
        if (folderPath == null) {
            return this.seawindFolderRoot;
        }
        Set<SeawindFolder> folders = new HashSet<SeawindFolder>();
        SeawindFolder rootFolder = this.getRootSeawindFolder();
        folders.add(rootFolder);
        collectFolders(rootFolder, folders);
        for (SeawindFolder folder:folders) {
            if(folder.getPath().equals(folderPath)){
                return folder;
            }
        }
        return this.seawindFolderRoot;
    }

    /**
     * Gathers every file in the tree on each call and returns null for a null or unknown
     * identifier.
     */
    public SeawindFile getSeawindFile(String identifier) {
        if (identifier == null) {
            return null;
        }
        Set<SeawindFile> files = new HashSet<SeawindFile>();
        collectLeafs(this.getRootSeawindFolder(), files);
        for (SeawindFile file:files) {
            if (file.getIdentifier().equals(identifier)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Creation and modification times come from two separate clock reads, so they can differ by a
     * millisecond or so.
     */
    public SeawindFolder newFolder(SeawindFolder parent, String title) {
        SeawindFolder seawindFolder = new SeawindFolder(title);
        seawindFolder.setCreationTime(System.currentTimeMillis());
        updateFolderModificationTime(seawindFolder);
        parent.addFolder(seawindFolder);
        return seawindFolder;
    }

    /**
     * A folder with no owning parent, such as the root, is left as is and nothing is stamped.
     */
    public void removeFolder(SeawindFolder folder) {
        SeawindFolder ownedParent = folder.getOwnedParent();
        if (ownedParent != null) {
            ownedParent.removeFolder(folder);
            updateFolderModificationTime(ownedParent);
        }
    }

    public void renameFolder(SeawindFolder folder, String newTitle) {
        if (!folder.getTitle().equals(newTitle)) {
            folder.setTitle(newTitle);
        }
    }

    /**
     * The first assertion rejects moving the root, and the second rejects moving a folder into
     * itself or its own subtree. Appending a slash keeps sibling names apart: with source /a and
     * target /ab/x, "/ab/x/" does not start with "/a/", so that move is allowed, while target /a/b
     * is refused. The source is detached before checkTitle, so moving a folder into its current
     * parent does not count its own title as a clash.
     */
    public void moveFolder(SeawindFolder source, SeawindFolder target) {
        Assert.isTrue(source.getOwnedParent() != null);
        Assert.isTrue(!(target.getPath() + "/") //$NON-NLS-1$
                .startsWith(source.getPath() + "/")); //$NON-NLS-1$
        source.getOwnedParent().removeFolder(source);
        this.checkTitle(source, target);
        target.addFolder(source);
        // The folder the source now sits in becomes the current folder.
        this.setCurrentFolderPath(target.getPath());
        updateFolderModificationTime(target);
        updateFolderModificationTime(source);
    }

    private void updateFolderModificationTime(SeawindFolder target) {
        long currentTime_ = System.currentTimeMillis();
        target.setModificationTime(currentTime_);
    }

    /**
     * Appends a counter starting at 2 until the title is free among the target's direct
     * subfolders: with Notes and Notes 2 present, Notes becomes Notes 3. Files in the target are
     * not compared.
     */
    private void checkTitle(SeawindFolder source, SeawindFolder target) {
        List<String> titles = new ArrayList<String>();
        Set<SeawindFolder> folders = target.getFolders();
        for (SeawindFolder folder : folders) {
            titles.add(folder.getTitle());
        }
        String sourceTitle = source.getTitle();
        String newTitle = sourceTitle;
        int index = 2;
        while (titles.contains(newTitle)) {
            newTitle = sourceTitle + " " + index;//$NON-NLS-1$
            index++;
        }
        if (!newTitle.equals(sourceTitle)) {
            source.setTitle(newTitle);
        }
    }

    public void removeFile(SeawindFile file) {
        SeawindFolder ownedParent = file.getOwnedParent();
        if (ownedParent != null) {
            ownedParent.removeFile(file);
            updateFolderModificationTime(ownedParent);
        }
    }

    /**
     * The source must already have a parent, there is no title check, and only the target's
     * modification time is stamped.
     */
    public void moveFile(SeawindFile source, SeawindFolder target) {
        source.getOwnedParent().removeFile(source);
        target.addFile(source);
        this.updateFolderModificationTime(target);
        this.setCurrentFolderPath(target.getPath());
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns false without writing when storage or path is missing. A cancellation raised as
     * OperationCanceledException during the write is rethrown as InterruptedException.
     */
    public boolean save(IProgressMonitor monitor)
            throws InterruptedException, IOException {
        if (this.storage != null && this.path != null) {
            try {
                JSON.writeObject(this.seawindFolderRoot.toJSON(),
                        new MonitoredOutputTarget(this.storage.getOutputTarget(),
                                monitor),
                        this.path);
                return true;
            } catch (OperationCanceledException e) {
                throw new InterruptedException();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Pretty-prints the tree's JSON with an indent of four spaces.
        return this.getRootSeawindFolder().toJSON().toString(4);
    }

    /**
     * Adds files and subfolders at every depth but not the starting folder itself, and the set
     * drops duplicates by SPath equality.
     */
    public static Set<SPath> collectPaths(SeawindFolder folder,
            Set<SPath> paths) {
        paths.addAll(folder.getFiles());
        paths.addAll(folder.getFolders());
        for (SeawindFolder fd : folder.getFolders()) {
            collectPaths(fd, paths);
        }
        return paths;
    }

    public static Set<SeawindFile> collectLeafs(SeawindFolder folder,
            Set<SeawindFile> leafs) {
        leafs.addAll(folder.getFiles());
        for (SeawindFolder fd : folder.getFolders()) {
            collectLeafs(fd, leafs);
        }
        return leafs;
    }

    /**
     * Like collectPaths but for folders only, again excluding the starting folder.
     */
    public static Set<SeawindFolder> collectFolders(SeawindFolder tf,
            Set<SeawindFolder> result) {
        result.addAll(tf.getFolders());
        for (SeawindFolder fd : tf.getFolders()) {
            collectFolders(fd, result);
        }
        return result;
    }

    /**
     * The two maps are shared across all paths of one call, so a folder named in many paths is
     * created only once.
     */
    public static void toSeawindFolder(SeawindFolder root, Set<SPath> paths) {
        HashMap<String, SeawindFolder> registeredFolders = new HashMap<String, SeawindFolder>();
        HashMap<String, SeawindFile> registeredFiles = new HashMap<String, SeawindFile>();
        for (SPath path : paths) {
            toSeawindFolder(root, path, registeredFolders, registeredFiles);
        }
    }

    /**
     * Splits the path on slashes and skips segments 0 and 1. A path of the form "/R/a/f" yields
     * "", "R", "a", "f": "a" becomes a folder under root and, for a non-container, "f" becomes the
     * file identifier. A container path turns every remaining segment into a folder. Folder titles
     * are URL-decoded, but the file segment is used as is.
     */
    public static void toSeawindFolder(SeawindFolder root, SPath path,
            Map<String, SeawindFolder> registeredFolders,
            Map<String, SeawindFile> registeredFiles) {
        SeawindFolder parent = root;
        boolean isContainer = path.isContainer();
        String[] sPaths = path.getPath().split("/"); //$NON-NLS-1$
        int dirSize = isContainer ? sPaths.length : sPaths.length - 1;
        for (int i = 2; i < dirSize; i++) {
            String title_ = ""; //$NON-NLS-1$
            try {
                // UTF-8 is a charset every Java runtime must support, so the catch is not reached
                // in practice.
                title_ = URLDecoder.decode(sPaths[i], "UTF-8");//$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                // we should not have this
            }
            SeawindFolder newSeawindFolder = new SeawindFolder(title_);
            newSeawindFolder.setOwnedParent(parent);
            // The lookup key is the new folder's path, which is why its parent is set before the
            // lookup.
            SeawindFolder seawindFolder = registeredFolders
                    .get(newSeawindFolder.getPath());
            // if the folder has already been registered, just replace
            // newSeawindFolder with the one registered
            if (seawindFolder != null) {
                parent = seawindFolder;
            } else {
                parent.addFolder(newSeawindFolder);
                registeredFolders.put(newSeawindFolder.getPath(),
                        newSeawindFolder);
                parent = newSeawindFolder;
            }
        }
        if (!isContainer) {
            SeawindFile newSeawindFile = new SeawindFile(sPaths[sPaths.length - 1]);
            newSeawindFile.setOwnedParent(parent);
            SeawindFile seawindFile = registeredFiles
                    .get(newSeawindFile.getPath());
            // A file already registered at that path is not added again.
            if (seawindFile == null) {
                parent.addFile(newSeawindFile);
                registeredFiles.put(newSeawindFile.getPath(), newSeawindFile);
            }
        }
    }

    /**
     * Each tree is flattened to a path set, mergePaths decides which paths survive, and the
     * survivors are built into resultRoot before times are filled in.
     */
    public static void mergeFolders(SeawindFolder newRoot,
            SeawindFolder baseRoot, SeawindFolder remoteRoot,
            SeawindFolder resultRoot) {
        HashSet<SPath> newPaths = new HashSet<SPath>();
        collectPaths(newRoot, newPaths);
        HashSet<SPath> basePaths = new HashSet<SPath>();
        collectPaths(baseRoot, basePaths);
        HashSet<SPath> remotePaths = new HashSet<SPath>();
        collectPaths(remoteRoot, remotePaths);
        HashSet<SPath> resultPaths = new HashSet<SPath>();
        mergePaths(newPaths, basePaths, remotePaths, resultPaths);
        toSeawindFolder(resultRoot, resultPaths);
        //collects all files which not under the root folder, filtering out for later
        HashSet<SeawindFile> allLeafs = new HashSet<SeawindFile>();
        collectLeafs(resultRoot, allLeafs);
        // A file can end up both at the root and in a subfolder, and the root copy is then removed
        // so the subfolder placement wins. rootLeafs is a separate set, so removing files from
        // resultRoot inside the loop does not change the set being iterated.
        HashSet<String> subLeafIds = new HashSet<String>();
        for (SeawindFile leaf : allLeafs) {
            if (leaf.getOwnedParent() != resultRoot) {
                subLeafIds.add(leaf.getIdentifier());
            }
        }
        HashSet<SeawindFile> rootLeafs = new HashSet<SeawindFile>();
        rootLeafs.addAll(resultRoot.getFiles());
        for (SeawindFile rl : rootLeafs) {
            if (subLeafIds.contains(rl.getIdentifier())) {
                resultRoot.removeFile(rl);
            }
        }
        fillProperties(resultRoot, newRoot, remoteRoot);
    }

    /**
     * Folders are matched by SeawindFolder equality through the maps. Each merged folder takes the
     * later creation and modification time of its new and remote counterparts, with 0 for a side
     * that lacks it: new 100 and no remote gives 100. The result root itself is not in
     * sampleFolders, so its times are not set here.
     */
    private static void fillProperties(SeawindFolder sampleFolder,
            SeawindFolder localFolder, SeawindFolder remoteFolder) {
        HashSet<SeawindFolder> sampleFolders = new HashSet<SeawindFolder>();
        collectFolders(sampleFolder, sampleFolders);
        HashMap<SeawindFolder, SeawindFolder> localFoldersMap = new HashMap<SeawindFolder, SeawindFolder>();
        collectFoldersMap(localFolder, localFoldersMap);
        HashMap<SeawindFolder, SeawindFolder> remoteFoldersMap = new HashMap<SeawindFolder, SeawindFolder>();
        collectFoldersMap(remoteFolder, remoteFoldersMap);
        for (SeawindFolder sf : sampleFolders) {
            SeawindFolder lf = localFoldersMap.get(sf);
            SeawindFolder rf = remoteFoldersMap.get(sf);
            sf.setCreationTime(Math.max(lf != null ? lf.getCreationTime() : 0,
                    rf != null ? rf.getCreationTime() : 0));
            sf.setModificationTime(Math.max(
                    lf != null ? lf.getModificationTime() : 0,
                    rf != null ? rf.getModificationTime() : 0));
        }
    }

    /**
     * Unlike collectFolders, this includes the starting folder, mapping each folder to itself so
     * an equality lookup returns that tree's own instance.
     */
    private static void collectFoldersMap(SeawindFolder tf,
            HashMap<SeawindFolder, SeawindFolder> folders) {
        folders.put(tf, tf);
        Set<SeawindFolder> fds = tf.getFolders();
        for (SeawindFolder sf : fds) {
            collectFoldersMap(sf, folders);
        }
    }

    /**
     * A path is kept if all three sets hold it, or if base lacks it and new or remote has it. So a
     * path in base but missing from new or from remote is dropped as a deletion. A path only in
     * new or only in remote is kept as an addition, and a path only in base is dropped.
     */
    public static void mergePaths(HashSet<SPath> newPaths,
            HashSet<SPath> basePaths, HashSet<SPath> remotePaths,
            HashSet<SPath> result) {
        HashSet<SPath> toMergePaths = new HashSet<SPath>();
        toMergePaths.addAll(newPaths);
        toMergePaths.addAll(basePaths);
        toMergePaths.addAll(remotePaths);
        for (SPath path : toMergePaths) {
            boolean baseContains = basePaths.contains(path);
            boolean remoteContains = remotePaths.contains(path);
            boolean newContains = newPaths.contains(path);
            if ((baseContains && remoteContains && newContains)
                    || (!baseContains && (newContains || remoteContains))) {
                result.add(path);
            }
        }
    }

    /**
     * Creates a parentless folder titled Root; its path comes from SeawindFolder.
     */
    public static SeawindFolder createRootFolder() {
        return new SeawindFolder("Root");//$NON-NLS-1$
    }
}
