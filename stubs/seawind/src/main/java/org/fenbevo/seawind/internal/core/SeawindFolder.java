// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A folder of the cloud folder tree, saved as {"title", "creationTime", "modificationTime",
 * "folders": [...], "files": [ids]}. A tree read from an empty object is an empty "Root".
 */
public class SeawindFolder extends SPath implements SSerializable {

    private String title;

    private long creationTime;

    private long modificationTime;

    private final List<SeawindFolder> folders = new ArrayList<SeawindFolder>();

    private final List<SeawindFile> files = new ArrayList<SeawindFile>();

    public SeawindFolder(String title) {
        this.title = title;
    }

    public SeawindFolder(JSONObject object) {
        this(object.optString("title", "Root")); //$NON-NLS-1$ //$NON-NLS-2$
        this.creationTime = object.optLong("creationTime", 0); //$NON-NLS-1$
        this.modificationTime = object.optLong("modificationTime", 0); //$NON-NLS-1$
        JSONArray folderArray = object.optJSONArray("folders"); //$NON-NLS-1$
        for (int i = 0; folderArray != null && i < folderArray.length(); i++)
            addFolder(new SeawindFolder(folderArray.getJSONObject(i)));
        JSONArray fileArray = object.optJSONArray("files"); //$NON-NLS-1$
        for (int i = 0; fileArray != null && i < fileArray.length(); i++)
            addFile(new SeawindFile(fileArray.getString(i)));
    }

    public JSONObject toJSON() {
        JSONArray folderArray = new JSONArray();
        for (SeawindFolder folder : folders)
            folderArray.put(folder.toJSON());
        JSONArray fileArray = new JSONArray();
        for (SeawindFile file : files)
            fileArray.put(file.getIdentifier());
        return new JSONObject().put("title", title).put("creationTime", creationTime) //$NON-NLS-1$ //$NON-NLS-2$
                .put("modificationTime", modificationTime).put("folders", folderArray) //$NON-NLS-1$ //$NON-NLS-2$
                .put("files", fileArray); //$NON-NLS-1$
    }

    @Override
    protected String getName() {
        return title;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return a copy of the sub-folders
     */
    public Set<SeawindFolder> getFolders() {
        return new LinkedHashSet<SeawindFolder>(folders);
    }

    /**
     * @return a copy of the files
     */
    public Set<SeawindFile> getFiles() {
        return new LinkedHashSet<SeawindFile>(files);
    }

    public void addFolder(SeawindFolder folder) {
        folder.setOwnedParent(this);
        folders.add(folder);
    }

    public void removeFolder(SeawindFolder folder) {
        if (folders.remove(folder))
            folder.setOwnedParent(null);
    }

    public void addFile(SeawindFile file) {
        file.setOwnedParent(this);
        files.add(file);
    }

    public void removeFile(SeawindFile file) {
        if (files.remove(file))
            file.setOwnedParent(null);
    }

    public boolean isEmpty() {
        return folders.isEmpty() && files.isEmpty();
    }

    /**
     * @return whether both trees hold the same folders and files under the same titles
     */
    public boolean isSameWith(SeawindFolder that) {
        return that != null && sameTree(this, that);
    }

    private static boolean sameTree(SeawindFolder a, SeawindFolder b) {
        if (!String.valueOf(a.title).equals(String.valueOf(b.title))
                || !new LinkedHashSet<String>(ids(a)).equals(new LinkedHashSet<String>(ids(b)))
                || a.folders.size() != b.folders.size())
            return false;
        for (SeawindFolder folder : a.folders) {
            SeawindFolder match = null;
            for (SeawindFolder other : b.folders) {
                if (String.valueOf(other.title).equals(String.valueOf(folder.title)))
                    match = other;
            }
            if (match == null || !sameTree(folder, match))
                return false;
        }
        return true;
    }

    private static List<String> ids(SeawindFolder folder) {
        List<String> ids = new ArrayList<String>();
        for (SeawindFile file : folder.files)
            ids.add(file.getIdentifier());
        return ids;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

}
