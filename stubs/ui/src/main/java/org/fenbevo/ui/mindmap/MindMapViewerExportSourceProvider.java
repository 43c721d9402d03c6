// Host stand-in: what an image export of a mind-map viewer draws: the figure of its sheet, in the
// area of its topics with a margin around them.
package org.fenbevo.ui.mindmap;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.part.IGraphicalPart;

public class MindMapViewerExportSourceProvider {

    private IMindMapViewer viewer;

    private int margin;

    public MindMapViewerExportSourceProvider(IMindMapViewer viewer, int margin) {
        this.viewer = viewer;
        this.margin = margin;
    }

    public IFigure getContents() {
        return ((IGraphicalPart) viewer.getRootPart().getContents()).getFigure();
    }

    /**
     * The union of the bounds of the topics' figures, grown by the margin on every side.
     */
    public Rectangle getSourceArea() {
        Rectangle area = null;
        for (Object child : getContents().getChildren()) {
            Rectangle bounds = ((IFigure) child).getBounds();
            area = area == null ? bounds.getCopy() : area.union(bounds);
        }
        if (area == null)
            area = new Rectangle();
        return area.expand(margin, margin);
    }

}
