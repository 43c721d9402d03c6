// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.fenbevo.core.io.IStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of a user's workbooks, {"workbooks": [...], "modificationTime": ...}, saved as a JSON
 * entry of a storage. Fires "workbooks" with the old and the new list.
 */
public class SeawindWorkingSet implements SSerializable {

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    private final List<SeawindWorkbook> workbooks = new ArrayList<SeawindWorkbook>();

    private final long modificationTime;

    private String debugName;

    private IStorage storage;

    private String path;

    public SeawindWorkingSet(JSONObject object) {
        JSONArray array = object.optJSONArray("workbooks"); //$NON-NLS-1$
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                SeawindWorkbook workbook = new SeawindWorkbook(array.getJSONObject(i));
                workbook.setParent(this);
                workbooks.add(workbook);
            }
        }
        this.modificationTime = object.optLong("modificationTime", 0); //$NON-NLS-1$
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (SeawindWorkbook workbook : workbooks)
            array.put(workbook.toJSON());
        return new JSONObject().put("workbooks", array).put("modificationTime", //$NON-NLS-1$ //$NON-NLS-2$
                modificationTime);
    }

    public PropertyChangeSupport getPropertySupport() {
        return propertySupport;
    }

    /**
     * @return a copy of the workbooks in order
     */
    public List<SeawindWorkbook> getWorkbooks() {
        return new ArrayList<SeawindWorkbook>(workbooks);
    }

    public SeawindWorkbook findWorkbook(String id) {
        for (SeawindWorkbook workbook : workbooks) {
            if (workbook.getId().equals(id))
                return workbook;
        }
        return null;
    }

    public void addWorkbook(SeawindWorkbook workbook) {
        List<SeawindWorkbook> old = getWorkbooks();
        workbook.setParent(this);
        workbooks.add(workbook);
        fireWorkbooks(old);
    }

    public void removeWorkbook(SeawindWorkbook workbook) {
        List<SeawindWorkbook> old = getWorkbooks();
        if (workbooks.remove(workbook))
            fireWorkbooks(old);
    }

    public void removeAllWorkbooks() {
        List<SeawindWorkbook> old = getWorkbooks();
        workbooks.clear();
        fireWorkbooks(old);
    }

    public void moveWorkbook(SeawindWorkbook workbook, int index) {
        int oldIndex = workbooks.indexOf(workbook);
        if (oldIndex < 0 || oldIndex == index)
            return;
        List<SeawindWorkbook> old = getWorkbooks();
        workbooks.remove(oldIndex);
        workbooks.add(Math.min(index, workbooks.size()), workbook);
        fireWorkbooks(old);
    }

    private void fireWorkbooks(List<SeawindWorkbook> old) {
        propertySupport.firePropertyChange("workbooks", old, getWorkbooks()); //$NON-NLS-1$
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Writes the working set to its path in its storage; does nothing while either is unset.
     */
    public void save(IProgressMonitor monitor) throws IOException, InterruptedException {
        if (storage == null || path == null)
            return;
        try {
            JSON.writeObject(toJSON(), new MonitoredOutputTarget(storage.getOutputTarget(), monitor),
                    path);
        } catch (OperationCanceledException e) {
            throw new InterruptedException();
        }
    }

    @Override
    public String toString() {
        return (debugName == null ? "" : debugName + ": ") + toJSON().toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
