package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;

/**
 * A band that keeps its own y and height; its layout stretches it across the whole width.
 */
public interface IFullHorizontalFigure extends IFigure {

    int getY();

    int getHeight();

    void setY(int y);

    void setHeight(int height);

}
