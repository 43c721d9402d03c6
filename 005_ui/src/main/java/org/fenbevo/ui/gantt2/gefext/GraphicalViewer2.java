/*
 * Viewer that keeps a map from registered figures to their edit parts and uses it for point
 * lookups. findPart asks draw2d for the topmost figure at the point that a ConditionalSearch
 * accepts. It then walks from that figure up through its parents to the first registered one.
 * Parts add and remove their figures through registerView and unregisterView, so a lookup only
 * finds figures registered at that time.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.TreeSearch;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;

public class GraphicalViewer2 extends GraphicalViewer implements
        IGraphicalViewer2 {
    private class ConditionalSearch implements TreeSearch {

        private IViewer.IPartSearchCondition condition;

        public ConditionalSearch(IViewer.IPartSearchCondition condition) {
            this.condition = condition;
        }

        /*
         * (non-Javadoc)
         * @see
         * org.eclipse.draw2d.TreeSearch#accept(org.eclipse
         * .draw2d.IFigure)
         */
        public boolean accept(IFigure figure) {
            // Without a condition every figure is accepted. Otherwise the figure is mapped to its
            // nearest registered part, and the condition judges that part.
            if (condition == null)
                return true;

            IGraphicalPart part = findPartByView(figure);
            if (part == null)
                return false;

            if (condition.evaluate(part))
                return true;
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * org.eclipse.draw2d.TreeSearch#prune(org.eclipse
         * .draw2d.IFigure)
         */
        public boolean prune(IFigure figure) {
            // Only a GraphicalPartSearchCondition can prune subtrees; with any other condition the
            // search visits every figure.
            if (condition == null)
                return false;

            if (condition instanceof IGraphicalViewer2.GraphicalPartSearchCondition)
                return ((IGraphicalViewer2.GraphicalPartSearchCondition) condition)
                        .prune(figure);

            return false;
        }

    }

    private Map<IFigure, IGraphicalPart> viewToPartMap = new HashMap<IFigure, IGraphicalPart>(
            33);

    public IPart findPart(int x, int y) {
        IFigure figure = getLightweightSystem().getRootFigure().findFigureAt(x,
                y, new ConditionalSearch(getPartSearchCondition()));
        return figure == null ? null : findPartByView(figure);
    }

    protected IGraphicalPart findPartByView(IFigure figure) {
        IGraphicalPart part = null;
        // Example: a label inside a registered node figure has no entry, so the loop steps to its
        // parent and returns the node's part. A null result means no ancestor was registered.
        while (part == null && figure != null) {
            part = getPartByView(figure);
            figure = figure.getParent();
        }
        return part;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.ui.gantt2.gefext.IGraphicalViewer2#getPartByView
     * (org.eclipse.draw2d.IFigure)
     */
    public IGraphicalPart getPartByView(IFigure figure) {
        return viewToPartMap.get(figure);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.ui.gantt2.gefext.IGraphicalViewer2#registerView
     * (org.fenbevo.gef.part.IGraphicalPart,
     * org.eclipse.draw2d.IFigure)
     */
    public void registerView(IGraphicalPart part, IFigure figure) {
        viewToPartMap.put(figure, part);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.ui.gantt2.gefext.IGraphicalViewer2#unregisterView
     * (org.fenbevo.gef.part.IGraphicalPart,
     * org.eclipse.draw2d.IFigure)
     */
    public void unregisterView(IGraphicalPart part, IFigure figure) {
        // Removal is keyed by the figure alone; the part argument is not consulted.
        viewToPartMap.remove(figure);
    }

}
