/*
 * Base layout that also provides its container's offset: the smallest offset among children that
 * report one. The result is cached until the layout is invalidated. Subclasses reuse
 * doesChildHaveOffset when they size and place children.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.List;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.IFigure;

public abstract class OffsetLayout extends AbstractHintLayout
        implements IOffsetProvider {

    protected static class OffsetCache {
        int offset;
        boolean hasOffset;

        public OffsetCache(int offset, boolean hasOffset) {
            this.offset = offset;
            this.hasOffset = hasOffset;
        }
    }

    public OffsetLayout() {
        // Hidden children are then skipped when the offset is computed, and in subclasses that
        // check this flag when they size and place children.
        setObserveVisibility(true);
    }

    private OffsetCache offsetCache = null;

    /**
     * Counts only children that report an offset and, while visibility is observed, are visible.
     * Offsets 12, 5 and 9 give 5 with hasOffset true; no such child gives 0 with hasOffset false.
     */
    protected OffsetCache calculateOffset(IFigure container) {
        int offset = 0;
        boolean hasOffset = false;
        List children = container.getChildren();
        boolean first = true;
        for (int i = 0; i < children.size(); i++) {
            IFigure child = (IFigure) children.get(i);
            if (doesChildHaveOffset(child)
                    && (!isObservingVisibility() || child.isVisible())) {
                hasOffset = true;
                int childOffset = ((IHasOffset) child).getOffset();
                // Seeding with the first counted offset rather than the initial 0 keeps offsets
                // such as 12 and 5 from yielding 0.
                if (first) {
                    offset = childOffset;
                    first = false;
                } else {
                    offset = Math.min(offset, childOffset);
                }
            }
        }
        return new OffsetCache(offset, hasOffset);
    }

    protected boolean doesChildHaveOffset(IFigure child) {
        return child instanceof IHasOffset && ((IHasOffset) child).hasOffset();
    }

    /**
     * Computed lazily on the first query after an invalidation.
     */
    protected OffsetCache getOffsetCache(IFigure container) {
        if (offsetCache == null) {
            offsetCache = calculateOffset(container);
        }
        return offsetCache;
    }

    public int getOffset(IFigure container) {
        return getOffsetCache(container).offset;
    }

    public boolean hasOffset(IFigure container) {
        return getOffsetCache(container).hasOffset;
    }

    @Override
    public void invalidate() {
        // Dropping the cache makes the next query see children's current offsets.
        offsetCache = null;
        super.invalidate();
    }

}
