package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;

/**
 * Tells the offset of a container from its children.
 */
public interface IOffsetProvider {

    int getOffset(IFigure container);

    boolean hasOffset(IFigure container);

}
