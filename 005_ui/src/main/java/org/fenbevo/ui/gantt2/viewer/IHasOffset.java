package org.fenbevo.ui.gantt2.viewer;

/**
 * A figure placed at a horizontal offset; without one it has no place of its own on the timeline.
 */
public interface IHasOffset {

    int getOffset();

    boolean hasOffset();

}
