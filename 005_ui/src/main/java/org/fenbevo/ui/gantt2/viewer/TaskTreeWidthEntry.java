/*
 * Holds a column key and its pixel width. Only the width can change after construction; the
 * no-argument constructor leaves the key null and the width 0.
 */
package org.fenbevo.ui.gantt2.viewer;

public class TaskTreeWidthEntry {

    private String key;

    private int width;

    public TaskTreeWidthEntry() {

    }

    public TaskTreeWidthEntry(String key, int width) {
        this.key = key;
        this.width = width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getKey() {
        return key;
    }

    public int getWidth() {
        return width;
    }

}
