// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.IFigure;

/**
 * A figure that shows a text.
 */
public interface ITextFigure extends IFigure {

    void setText(String text);

}
