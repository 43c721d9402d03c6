package org.fenbevo.ui.internal.taskinfo;

import java.util.Collection;
import java.util.TreeSet;

/**
 * The assignee names the user has saved for use in every workbook, sorted by name.
 */
public class AssigneeSheet {

    private final TreeSet<AssigneeItem> assignees = new TreeSet<AssigneeItem>();

    /**
     * A sorted copy; changing it leaves the sheet alone.
     */
    public TreeSet<AssigneeItem> getAssignees() {
        return new TreeSet<AssigneeItem>(assignees);
    }

    /**
     * Replaces every saved name with the given ones; blank names are left out and names are
     * trimmed.
     */
    public void setAssignees(Collection<String> names) {
        assignees.clear();
        for (String name : names) {
            if (name != null && name.trim().length() > 0) {
                assignees.add(new AssigneeItem(name.trim()));
            }
        }
    }

}
