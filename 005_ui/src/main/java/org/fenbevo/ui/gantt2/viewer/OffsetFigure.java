/*
 * A draw2d figure with an optional horizontal offset; null means no offset and reads as 0. Each
 * real change fires an "offset" property change and revalidates, so the enclosing layout runs
 * again.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Figure;

public class OffsetFigure extends Figure implements IHasOffset2 {

    private Integer offset = null;

    public int getOffset() {
        return offset == null ? 0 : offset.intValue();
    }

    public boolean hasOffset() {
        if (offset != null)
            return true;
        else
            return false;
    }

    public void setOffsetValue(int offset) {
        setOffset(offset);
    }

    public void setNoOffset() {
        setOffset(null);
    }

    public void setOffset(Integer offset) {
        // Returns early when the value is unchanged, null to null included, so listeners get no
        // empty events.
        if (offset == this.offset || offset != null
                && offset.equals(this.offset))
            return;

        Integer oldOffset = this.offset;
        this.offset = offset;
        firePropertyChange("offset", oldOffset, this.offset); //$NON-NLS-1$
        revalidate();
    }

}
