/*
 * Draws one task's bar in the Gantt viewer in one of three shapes: a diamond when the checkpoint
 * flag is set, a notched band when hasChild is set, and otherwise a rounded strip. The length and
 * checkpoint setters recompute the preferred size, so the bar's width tracks either the pixel
 * length or a fixed checkpoint width. The checkpoint setter also fires a property change. A
 * bounding path matching the drawn outline is built lazily from the current bounds. It stays
 * cached until invalidate or a translation clears it.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.ui.gantt2.gefext.IBoundingPathProvider;
import org.fenbevo.ui.gantt2.gefext.PathDescriptor;

public class TaskBarFigure extends OffsetFigure implements IBoundingPathProvider {

    /**
     * Depth in pixels of the slanted notch cut into the lower edge of the band drawn by
     * paintStatistics.
     */
    public static final int STAT_CORNER = 6;

    /**
     * Corner arc width and height for the rounded strip drawn by paintTaskBar.
     */
    public static final int FIGURE_CORNER = 2;

    public static final String PROP_CHECKPOINT = "checkpoint"; //$NON-NLS-1$

    /**
     * One bit above MAX_FLAG, stored in the figure's inherited flag word through getFlag and
     * setFlag rather than in a separate field.
     */
    private static final int CHECKPOINT_FLAG = MAX_FLAG << 1;

    /**
     * Corner radius of the rounded rectangle used as the bounding path of a non-checkpoint bar.
     */
    private static final int CORNER = 4;

    /**
     * Bar width in pixels; it sets the preferred width only while the figure is not a checkpoint.
     */
    private int length = 0;

    /**
     * Cached outline for getBoundingPath; null means it must be rebuilt from the current bounds.
     */
    private PathDescriptor path;

    private boolean hasChild;

    public TaskBarFigure() {
        setForegroundColor(Colors.taskBar());
        setOpaque(false);
        updatePreferredSize();
    }

    public void setLength(int length) {
        // An unchanged length returns early, so no preferred-size update is triggered.
        if (length == this.length)
            return;

        this.length = length;
        updatePreferredSize();
    }

    public int getLength() {
        return length;
    }

    public void setHasChild(boolean hasChild) {
        if (this.hasChild != hasChild) {
            this.hasChild = hasChild;
            repaint();
        }
    }

    public boolean getHasChild() {
        return hasChild;
    }

    public boolean isCheckpoint() {
        return getFlag(CHECKPOINT_FLAG);
    }

    public void setCheckpoint(boolean value) {
        // An unchanged value returns early, so listeners hear only real changes; past this point
        // oldValue is always the opposite of value.
        if (value == isCheckpoint())
            return;

        boolean oldValue = isCheckpoint();
        setFlag(CHECKPOINT_FLAG, value);
        updatePreferredSize();
        firePropertyChange(PROP_CHECKPOINT, oldValue, isCheckpoint());
    }

    private void updatePreferredSize() {
        // A checkpoint ignores length and takes a fixed 12-pixel width; both cases use the row
        // height.
        if (isCheckpoint()) {
            setPreferredSize(12, TaskTreeItemPart.HEIGHT);
        } else {
            setPreferredSize(getLength(), TaskTreeItemPart.HEIGHT);
        }
    }

    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);

        // Every shape is filled, so the background is set to the foreground color (the task bar
        // color set in the constructor).
        graphics.setBackgroundColor(graphics.getForegroundColor());

        if (isCheckpoint()) {
            paintCheckPoint(graphics);
        } else if (hasChild) {
            paintStatistics(graphics);
        } else {
            paintTaskBar(graphics);
        }
    }

    private void paintTaskBar(Graphics graphics) {
        Rectangle r = getBounds();
        // The strip is inset 3 pixels at top and bottom; for example, a bounds height of 20 fills
        // a 14-pixel band from y+3 to y+17.
        graphics.fillRoundRectangle(new Rectangle(r.x, r.y + 3, r.width,
                r.height - 6), FIGURE_CORNER, FIGURE_CORNER);
    }

    @Override
    public boolean containsPoint(int x, int y) {
        // A point inside the bounds counts as a hit only while hasOffset() is true.
        if (hasOffset() && super.containsPoint(x, y))
            return true;
        return false;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A size or layout change can move the bounds, so the cached outline is dropped and
        // rebuilt on the next request.
        path = null;
    }

    @Override
    protected void primTranslate(int dx, int dy) {
        super.primTranslate(dx, dy);
        // Translating shifts the bounds without invalidating, so the cached path is also cleared
        // here to stop a stale outline being returned.
        path = null;
    }

    public PathDescriptor getBoundingPath() {
        if (path == null) {
            path = createBoundingPath();
        }
        return path;
    }

    private PathDescriptor createBoundingPath() {
        PathDescriptor path = new PathDescriptor();
        Rectangle r = getBounds();
        if (isCheckpoint()) {
            // The diamond's vertices are the midpoints of the four sides of the bounds, matching
            // the shape paintCheckPoint draws.
            double cx = r.x + r.width * 0.5;
            double cy = r.y + r.height * 0.5;
            path.moveTo(cx, r.y);
            path.lineTo(r.x, cy);
            path.lineTo(cx, r.y + r.height);
            path.lineTo(r.x + r.width, cy);
            path.lineTo(cx, r.y);
            path.close();
        } else {
            // A 12-pixel band centred vertically in the row; with integer division, a row height
            // of 20 puts its top 4 pixels below the figure's top.
            Rectangle r1 = new Rectangle(r.x,
                    r.y + (TaskTreeItemPart.HEIGHT - 12) / 2, r.width, 12);
            path.addRoundedRectangle(r1, CORNER);
        }
        return path;
    }

    private void paintStatistics(Graphics graphics) {
        Rectangle bounds = getBounds();
        Rectangle r = new Rectangle(bounds);

        // The whole shape is drawn 2 pixels below the bounds' top.
        r.y += 2;

        if (r.width == 0 || r.height == 0)
            return;

        // The SWT Path holds a native resource, so it is disposed in finally even if filling
        // throws.
        Path path = new Path(Display.getCurrent());
        try {
            // Half-pixel offsets widen the outline slightly so the filled edges line up with the
            // pixel grid.
            float corner = .5f;
            path.moveTo(r.x - corner,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2
                            - corner);
            path.lineTo(r.x + r.width - corner + 1,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2
                            - corner);
            path.lineTo(r.x + r.width - corner + 1,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12
                            - corner);
            // Starting here, the lower edge rises STAT_CORNER pixels and runs across, then drops
            // back. The ends stay 12 pixels tall while the middle is only 6.
            path.lineTo(r.x + r.width - STAT_CORNER + corner + 1,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12
                            - STAT_CORNER + corner);
            path.lineTo(r.x + STAT_CORNER + corner,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12
                            - STAT_CORNER - corner);
            path.lineTo(r.x - corner,
                    (float) r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12+ corner);
            path.lineTo(r.x - corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 - corner);
            
            graphics.fillPath(path);
        } finally {
            path.dispose();
        }
    }

    private void paintCheckPoint(Graphics graphics) {
        Rectangle bounds = getBounds();
        Rectangle r = new Rectangle(bounds);

        // An empty bounds draws nothing.
        if (r.width == 0 || r.height == 0)
            return;

        PathDescriptor pathDescriptor = new PathDescriptor();
        double cx = r.x + r.width * 0.5;
        double cy = r.y + r.height * 0.5;
        pathDescriptor.moveTo(cx, r.y);
        pathDescriptor.lineTo(r.x, cy);
        pathDescriptor.lineTo(cx, r.y + r.height);
        pathDescriptor.lineTo(r.x + r.width, cy);
        pathDescriptor.lineTo(cx, r.y);
        pathDescriptor.close();

        Path path = new Path(Display.getCurrent());
        try {
            pathDescriptor.applyTo(path);
            graphics.fillPath(path);
        } finally {
            path.dispose();
        }
    }
}
