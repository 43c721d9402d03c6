/*
 * Draws a small filled triangle for a tree row, pointing right when folded and down when expanded.
 * The folded state is held in a Figure flag bit, and changing it repaints.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

public class ChevronFigure extends Figure {

    /**
     * Uses the bit just above Figure's own flags, so it does not clash with them.
     */
    private static final int FLAG_FOLDED = MAX_FLAG << 1;

    public ChevronFigure() {
        // 14 pixels wide, with the row height taken from TaskTreeItemPart.
        setPreferredSize(14, TaskTreeItemPart.HEIGHT);
        setForegroundColor(Colors.chevron());
        setOpaque(false);
    }

    public boolean isFolded() {
        return getFlag(FLAG_FOLDED);
    }

    public void setFolded(boolean folded) {
        if (folded == isFolded())
            return;
        setFlag(FLAG_FOLDED, folded);
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);

        Rectangle r = getClientArea();

        // The SWT Path is a native resource, so it is created on each paint and disposed after
        // filling.
        Path path = new Path(Display.getCurrent());
        float x = r.x;
        float y = r.y;
        // Folded: points (5,1), (11,5), (5,9) from the client origin, a triangle 6 wide and 8
        // high; expanded: (3,3), (11,3), (7,9), 8 wide and 6 high.
        if (isFolded()) { // right
            path.moveTo(x + 5, y + 1);
            path.lineTo(x + 11, y + 5);
            path.lineTo(x + 5, y + 9);
        } else { // down
            path.moveTo(x + 3, y + 3);
            path.lineTo(x + 11, y + 3);
            path.lineTo(x + 7, y + 9);
        }
        path.close();

        // The fill uses the foreground color, so setForegroundColor recolors the chevron.
        graphics.setBackgroundColor(graphics.getForegroundColor());
        graphics.fillPath(path);
        path.dispose();
    }

}
