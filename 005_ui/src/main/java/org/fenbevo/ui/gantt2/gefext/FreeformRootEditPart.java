/*
 * Root edit part built on draw2d's freeform viewport and layered pane, so the content area can
 * grow in any direction, including negative coordinates. A single freeform layer is registered as
 * the contents layer.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.Viewport;
import org.fenbevo.gef.GEF;

public class FreeformRootEditPart extends GraphicalRootEditPart {

    public FreeformRootEditPart() {
    }

    @Override
    protected Viewport createViewport() {
        return new FreeformViewport();
    }

    @Override
    protected LayeredPane createLayeredPane() {
        return new FreeformLayeredPane();
    }

    @Override
    protected void addLayers(LayeredPane layeredPane) {
        layeredPane.add(new FreeformLayer(), GEF.LAYER_CONTENTS);
    }

}
