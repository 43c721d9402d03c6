package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;

/**
 * A figure that follows a host figure.
 */
public interface IHandle {

    IFigure getHost();

    void setHost(IFigure host);

}
