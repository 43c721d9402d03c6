// Host stand-in: the graphical part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.eclipse.draw2d.IFigure;

public interface IGraphicalPart extends IPart {

    IFigure getFigure();

}
