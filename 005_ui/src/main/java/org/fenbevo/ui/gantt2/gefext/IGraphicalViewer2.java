package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * A graphical viewer that maps figures back to the parts that own them.
 */
public interface IGraphicalViewer2 extends IGraphicalViewer {

    /**
     * A search condition that can also skip whole figure subtrees.
     */
    interface GraphicalPartSearchCondition extends IViewer.IPartSearchCondition {

        boolean prune(IFigure figure);

    }

    void registerView(IGraphicalPart part, IFigure figure);

    void unregisterView(IGraphicalPart part, IFigure figure);

    IGraphicalPart getPartByView(IFigure figure);

}
