// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.decoration;

import org.eclipse.draw2d.IFigure;

/**
 * What a figure draws around its contents (lines, shapes), shown or hidden and drawn with an alpha
 * for that figure.
 */
public interface IDecoration {

    void setVisible(IFigure figure, boolean visible);

    void setAlpha(IFigure figure, int alpha);

}
