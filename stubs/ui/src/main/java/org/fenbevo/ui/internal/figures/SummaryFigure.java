// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

import org.eclipse.draw2d.Figure;
import org.fenbevo.ui.decorations.ISummaryDecoration;

/**
 * The figure of a summary (the stand-in's maps hold none).
 */
public abstract class SummaryFigure extends Figure {

    public abstract ISummaryDecoration getDecoration();

}
