package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;

/**
 * A band that keeps its own x and width; its layout stretches it across the whole height.
 */
public interface IFullVerticalFigure extends IFigure {

    int getX();

    int getWidth();

}
