// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.draw2d.decoration.IDecoration;

/**
 * The figure of a topic's branch: the topic's figure and the branches of its subtopics. The
 * stand-in draws no branch of its own (its sheet draws the lines and shows folding from the
 * model): the bounds are those of the figures it holds, and hiding it hides them.
 */
public class BranchFigure extends Figure {

    private final IFigure topicFigure;

    private final Supplier<List<BranchFigure>> subBranches;

    public BranchFigure(IFigure topicFigure, Supplier<List<BranchFigure>> subBranches) {
        this.topicFigure = topicFigure;
        this.subBranches = subBranches;
    }

    @Override
    public Rectangle getBounds() {
        Rectangle bounds = topicFigure.getBounds().getCopy();
        for (BranchFigure branch : subBranches.get())
            bounds.union(branch.getBounds());
        return bounds;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            topicFigure.setVisible(false);
            for (BranchFigure branch : subBranches.get())
                branch.setVisible(false);
        }
    }

    /**
     * The alpha of the branch's own lines, which the stand-in does not draw.
     */
    public void setMainAlpha(int alpha) {
    }

    /**
     * The stand-in shows a branch folded or not from its topic.
     */
    public void setFolded(boolean folded) {
    }

    /**
     * @return the decoration of the branch's structure; the stand-in's one structure has none
     */
    public IDecoration getDecoration() {
        return null;
    }

}
