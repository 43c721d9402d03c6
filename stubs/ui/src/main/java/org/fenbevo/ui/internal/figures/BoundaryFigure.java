// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

import org.eclipse.draw2d.Figure;
import org.fenbevo.ui.decorations.IBoundaryDecoration;

/**
 * The figure of a boundary (the stand-in's maps hold none).
 */
public abstract class BoundaryFigure extends Figure {

    public abstract IBoundaryDecoration getDecoration();

}
