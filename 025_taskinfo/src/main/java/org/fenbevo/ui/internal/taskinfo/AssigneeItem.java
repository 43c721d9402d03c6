package org.fenbevo.ui.internal.taskinfo;

/**
 * One saved assignee name. Items sort by name, so a set of them keeps each name once.
 */
public class AssigneeItem implements Comparable<AssigneeItem> {

    private final String name;

    public AssigneeItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int compareTo(AssigneeItem other) {
        return name.compareTo(other.name);
    }

}
