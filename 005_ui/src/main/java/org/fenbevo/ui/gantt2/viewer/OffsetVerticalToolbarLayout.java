/*
 * Stacks visible children top to bottom at their preferred sizes, separated by the spacing, and
 * shifts each one right of a horizontal origin by its own offset. The origin is 0 unless a
 * subclass overrides it. Preferred width spans from the leftmost offset to the rightmost child
 * edge, so children at different indents all fit. Preferred height is the sum of the heights plus
 * the spacing.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Same with ToolbarLayout , but the children in it has a important attribute
 * called 'offset', and you need to use this layout out with
 * {@link IHasOffset} figures.
 * 
 */
public class OffsetVerticalToolbarLayout extends OffsetLayout {

    private int spacing;

    /**
     * Scratch rectangles shared by every instance and reused on each layout pass instead of
     * allocating one per child.
     */
    private static final Rectangle AREA = new Rectangle();
    private static final Rectangle RECT = new Rectangle();

    public OffsetVerticalToolbarLayout() {
        this(0);
    }

    public OffsetVerticalToolbarLayout(int spacing) {
        this.spacing = spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        // Invalidation clears the cached offset and sizes, so the new spacing takes effect on the
        // next layout.
        invalidate();
    }

    public int getSpacing() {
        return spacing;
    }

    @Override
    protected Dimension calculatePreferredSize(IFigure container, int wHint,
            int hHint) {
        int width = 0;
        int height = 0;
        Integer lastOffset = null;
        List children = container.getChildren();
        for (int i = 0; i < children.size(); i++) {
            IFigure child = (IFigure) children.get(i);
            if (isObservingVisibility() && !child.isVisible()) {
                continue;
            }

            Dimension childSize = child.getPreferredSize();
            // Only children that report an offset widen the result; the others add only height.
            if (doesChildHaveOffset(child)) {
                int childOffset = ((IHasOffset) child).getOffset();
                if (lastOffset == null) {
                    width = childSize.width;
                    lastOffset = childOffset;
                } else {
                    // Widens to the union of the current span and the child's span. A span from 10
                    // with width 50 (ending at 60), plus a child at offset 4 with width 30 (ending
                    // at 34), gives max(60, 34) - min(10, 4) = 56, now starting at 4.
                    width = Math.max(lastOffset + width, childOffset
                            + childSize.width)
                            - Math.min(lastOffset, childOffset);
                    lastOffset = Math.min(lastOffset, childOffset);
                }
            }
            // Spacing is added after each counted child, the last one included.
            height += childSize.height + getSpacing();
        }
        return new Dimension(width, height);
    }

    public void layout(IFigure container) {
        container.getClientArea(AREA);
        int origin = getHorizontalOrigin(container, AREA);
        int y = getVerticalOrigin(container, AREA);
        List children = container.getChildren();
        for (int i = 0; i < children.size(); i++) {
            IFigure child = (IFigure) children.get(i);
            if (isObservingVisibility() && !child.isVisible()) {
                continue;
            }

            Dimension childSize = child.getPreferredSize();
            RECT.setSize(childSize);
            // Children without an offset sit at the origin; the others are moved right by their
            // offset.
            if (!((IHasOffset) child).hasOffset()) {
                RECT.setLocation(origin, y);
            } else {
                RECT.setLocation(origin + ((IHasOffset) child).getOffset(), y);
            }
            child.setBounds(RECT);
            y += childSize.height + getSpacing(); // ignore child's y value
        }
    }

    /**
     * Returns the y coordinate at which the first child is placed.
     */
    protected int getVerticalOrigin(IFigure container, Rectangle clientArea) {
        return clientArea.y;
    }

    /**
     * Returns the x coordinate to which each child's offset is added.
     */
    protected int getHorizontalOrigin(IFigure container, Rectangle clientArea) {
        return 0;
    }

}
