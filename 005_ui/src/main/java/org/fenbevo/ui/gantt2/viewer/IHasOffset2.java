package org.fenbevo.ui.gantt2.viewer;

/**
 * An offset that can be set and cleared.
 */
public interface IHasOffset2 extends IHasOffset {

    void setOffsetValue(int offset);

    void setNoOffset();

    void setOffset(Integer offset);

}
