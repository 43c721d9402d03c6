package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;

/**
 * A figure drawn by an outline path and a fill path. Setting a path fires "outline path" or
 * "fill path".
 */
public interface IPathShape extends IFigure {

    PathDescriptor getOutlinePath();

    PathDescriptor getFillPath();

    void setOutlinePath(PathDescriptor path);

    void setFillPath(PathDescriptor path);

    int getTolerance();

    void setTolerance(int tolerance);

}
