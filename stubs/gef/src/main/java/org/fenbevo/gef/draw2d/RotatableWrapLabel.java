// Host stand-in: the text figure of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * A label that shows its text on one line, cut with an ellipsis when it is wider than the figure;
 * its preferred width can be fixed.
 */
public class RotatableWrapLabel extends Label implements ITextFigure {

    private int prefWidth = -1;

    public RotatableWrapLabel(int style) {
        setLabelAlignment(PositionConstants.LEFT);
    }

    public void setSingleLine(boolean singleLine) {
    }

    public void setAbbreviated(boolean abbreviated) {
    }

    public void setPrefWidth(int prefWidth) {
        this.prefWidth = prefWidth;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension size = super.getPreferredSize(wHint, hHint);
        return prefWidth < 0 ? size : new Dimension(prefWidth, size.height);
    }

}
