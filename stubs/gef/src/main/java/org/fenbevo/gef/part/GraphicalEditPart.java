// Host stand-in: the base graphical part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;

/**
 * A part drawn by one figure, made on first use by createFigure(). The figures of graphical child
 * parts go into the content pane, by default the figure itself, at the child's index.
 */
public abstract class GraphicalEditPart extends EditPart implements
        IGraphicalPart {

    private IFigure figure = null;

    public IFigure getFigure() {
        if (figure == null) {
            figure = createFigure();
        }
        return figure;
    }

    protected IFigure createFigure() {
        return new Figure();
    }

    public IFigure getContentPane() {
        return getFigure();
    }

    protected void addChildView(IPart child, int index) {
        if (child instanceof IGraphicalPart) {
            getContentPane().add(((IGraphicalPart) child).getFigure(), index);
        }
    }

    protected void removeChildView(IPart child) {
        if (child instanceof IGraphicalPart) {
            IFigure childFigure = ((IGraphicalPart) child).getFigure();
            if (childFigure.getParent() == getContentPane())
                getContentPane().remove(childFigure);
        }
    }

}
