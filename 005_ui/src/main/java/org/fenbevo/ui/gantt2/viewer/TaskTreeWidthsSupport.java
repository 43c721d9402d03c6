/*
 * Keeps the ordered list of task-tree columns and their widths, and stores them in the plugin
 * preference store as "key,width" pairs joined by ";". Each constructor, width change and entry
 * replacement writes the whole list to the preference store at once. Two separate listener lists
 * exist: property listeners hear about a single column's width change, and items listeners hear
 * when the whole entry list is replaced. The default constructor reads from the preference store,
 * falling back to built-in defaults.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.GanttPlugin;

public class TaskTreeWidthsSupport {

    public static final String PreferenceStore_taskTreeWidths = "org.fenbevo.ui.gantt.taskTree.widths"; //$NON-NLS-1$

    public static final String Title_key = "Task"; //$NON-NLS-1$

    public static final String Start_key = "Start"; //$NON-NLS-1$

    public static final String End_key = "End"; //$NON-NLS-1$

    public static final String Assignee_key = "Assignee"; //$NON-NLS-1$

    public static final String Priority_key = "Priority"; //$NON-NLS-1$

    public static final String Progress_key = "Progress"; //$NON-NLS-1$

    /**
     * Maps column keys to their display text. getText returns an empty string for any key not
     * among the six constants.
     */
    private static enum TextEntry {

        Title(Title_key, GanttMessages.TaskTree_Task), Start(Start_key,
                GanttMessages.TaskTree_Start), End(End_key,
                        GanttMessages.TaskTree_End), Assignee(Assignee_key,
                                GanttMessages.TaskTree_Assignee), Priority(
                                        Priority_key,
                                        GanttMessages.TaskTree_Priority), Progress(
                                                Progress_key,
                                                GanttMessages.TaskTree_Progress);

        private String key;

        private String text;

        private TextEntry(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public static String getText(String key) {
            for (TextEntry entry : values()) {
                if (entry.key.equals(key))
                    return entry.getText();
            }
            return ""; //$NON-NLS-1$
        }

    }

    // Default column widths, used when no widths are stored in the preferences
    private static final TaskTreeWidthEntry[] initEntrys = {
            new TaskTreeWidthEntry(Title_key, 200),
            new TaskTreeWidthEntry(Start_key, 80),
            new TaskTreeWidthEntry(End_key, 80),
            new TaskTreeWidthEntry(Assignee_key, 80),
            new TaskTreeWidthEntry(Priority_key, 60),
            new TaskTreeWidthEntry(Progress_key, 60) };

    private List<TaskTreeWidthEntry> widths;

    private List<PropertyChangeListener> propertyListeners;

    private List<PropertyChangeListener> itemsListeners;

    /**
     * Loads entries from the preference store (or copies of the defaults) and writes them straight
     * back.
     */
    public TaskTreeWidthsSupport() {
        this.widths = new ArrayList<>();
        Collections.addAll(widths, getWidthEntries());
        refreshWidthEntries();
    }

    public TaskTreeWidthsSupport(TaskTreeWidthEntry[] entries) {
        this.widths = new ArrayList<>();
        Collections.addAll(widths, entries);
        refreshWidthEntries();
    }

    /**
     * Ignores indexes out of range and values equal to the current width. Otherwise it saves and
     * then notifies, with the column index as a string for the property name.
     */
    public void setWidth(int index, int value) {
        if (index < 0 || index >= widths.size())
            return;
        TaskTreeWidthEntry entry = widths.get(index);
        if (entry.getWidth() == value)
            return;
        int oldValue = entry.getWidth();
        entry.setWidth(value);
        refreshWidthEntries();
        firePropertyChange(index, oldValue, value);
    }

    /**
     * Returns 0 for a bad index, whereas getKey and getText throw for one.
     */
    public int getWidth(int index) {
        if (index < 0 || index >= widths.size())
            return 0;
        return widths.get(index).getWidth();
    }

    public String getKey(int index) {
        return widths.get(index).getKey();
    }

    public String getText(int index) {
        return TextEntry.getText(widths.get(index).getKey());
    }

    /**
     * Compares keys with equals, but also matches a null key against an entry whose key is null;
     * returns -1 when nothing matches.
     */
    public int indexOf(String key) {
        for (int i = 0; i < widths.size(); i++) {
            if ((key == null && widths.get(i).getKey() == null)
                    || (key != null && key.equals(widths.get(i).getKey())))
                return i;
        }
        return -1;
    }

    public int sum() {
        return sum(widths.size() - 1);
    }

    /**
     * Adds widths 0 through toIndex inclusive, clamping toIndex to the last entry. With the
     * defaults, sum(0)=200, sum(2)=360, sum(99)=560 and sum(-1)=0.
     */
    public int sum(int toIndex) {
        if (toIndex < 0)
            return 0;
        if (toIndex >= widths.size())
            toIndex = widths.size() - 1;

        int sum = 0;
        for (int i = 0; i <= toIndex; i++)
            sum += widths.get(i).getWidth();
        return sum;
    }

    public int getSize() {
        return widths.size();
    }

    /**
     * Replaces the entries and fires only the items event. Property listeners are not told, so the
     * viewer rebuilds through its items listener instead.
     */
    public void setEntries(TaskTreeWidthEntry[] entries) {
        this.widths.clear();
        Collections.addAll(widths, entries);
        refreshWidthEntries();
        fireItemsChange();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (propertyListeners == null)
            propertyListeners = new ArrayList<>();
        propertyListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyListeners != null)
            propertyListeners.remove(listener);
    }

    private void firePropertyChange(int index, int oldValue, int newValue) {
        if (oldValue == newValue || propertyListeners == null)
            return;
        for (PropertyChangeListener listener : propertyListeners) {
            listener.propertyChange(new PropertyChangeEvent(this,
                    new Integer(index).toString(), oldValue, newValue));
        }
    }

    public void addItemsChangeListener(PropertyChangeListener listener) {
        if (itemsListeners == null)
            itemsListeners = new ArrayList<>();
        itemsListeners.add(listener);
    }

    public void removeItemsChangeListener(PropertyChangeListener listener) {
        if (itemsListeners != null)
            itemsListeners.remove(listener);
    }

    /**
     * Sends an event with no property name and null values, since it only signals that the list
     * was replaced.
     */
    private void fireItemsChange() {
        if (itemsListeners == null)
            return;
        for (PropertyChangeListener listener : itemsListeners) {
            listener.propertyChange(new PropertyChangeEvent(this, null, null,
                    null));
        }
    }

    /**
     * An empty list stores the defaults in the preference store but leaves the in-memory list
     * empty.
     */
    private void refreshWidthEntries() {
        if (widths == null || widths.size() == 0) {
            putWidthEntries(initEntrys);
            return;
        }
        putWidthEntries(widths.toArray(new TaskTreeWidthEntry[0]));
    }

    /**
     * Needs at least one entry, because the last entry is written outside the loop so it gets no
     * trailing ";". The defaults produce
     * "Task,200;Start,80;End,80;Assignee,80;Priority,60;Progress,60".
     */
    private void putWidthEntries(TaskTreeWidthEntry[] entries) {
        String widthEntries = ""; //$NON-NLS-1$
        for (int i = 0; i < entries.length - 1; i++) {
            TaskTreeWidthEntry entry = entries[i];
            widthEntries = widthEntries + entry.getKey() + ","//$NON-NLS-1$
                    + entry.getWidth() + ";";//$NON-NLS-1$
        }
        TaskTreeWidthEntry entry = entries[entries.length - 1];
        widthEntries = widthEntries + entry.getKey() + ","//$NON-NLS-1$
                + entry.getWidth();
        GanttPlugin.getDefault().getPreferenceStore()
                .putValue(PreferenceStore_taskTreeWidths, widthEntries);
    }

    /**
     * A missing or empty preference returns a copy of the defaults. Every segment needs a key
     * and an integer width. Otherwise parsing throws.
     */
    public TaskTreeWidthEntry[] getWidthEntries() {
        String widthEntries = GanttPlugin.getDefault().getPreferenceStore()
                .getString(PreferenceStore_taskTreeWidths);
        if (widthEntries == null || "".equals(widthEntries)) { //$NON-NLS-1$
            // New copies are returned so callers can change widths without altering the shared
            // default array.
            TaskTreeWidthEntry[] copies = new TaskTreeWidthEntry[initEntrys.length];
            for (int i = 0; i < initEntrys.length; i++)
                copies[i] = new TaskTreeWidthEntry(initEntrys[i].getKey(),
                        initEntrys[i].getWidth());
            return copies;
        }
        List<TaskTreeWidthEntry> entries = new ArrayList<>();
        // "Task,200;Start,80" yields two entries, ("Task", 200) and ("Start", 80), in stored
        // order.
        for (String str : widthEntries.split(";")) { //$NON-NLS-1$
            String[] entryStr = str.split(","); //$NON-NLS-1$
            TaskTreeWidthEntry entry = new TaskTreeWidthEntry(entryStr[0],
                    Integer.parseInt(entryStr[1]));
            entries.add(entry);
        }
        return entries.toArray(new TaskTreeWidthEntry[0]);
    }
}
