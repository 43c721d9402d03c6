package org.fenbevo.ui.gantt2.gefext;

/**
 * Figure that keeps a given amount of blank space.
 */
public interface IBlankSpaceFigure {

    /**
     * @param targetSpace
     *            the targetSpace to set
     */
    void setSpace(int targetSpace);

}
