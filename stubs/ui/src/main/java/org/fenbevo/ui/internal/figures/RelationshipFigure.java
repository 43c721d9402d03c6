// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.fenbevo.ui.decorations.IRelationshipDecoration;

/**
 * The figure of a relationship with its title (the stand-in's maps hold none).
 */
public abstract class RelationshipFigure extends Figure {

    public abstract IFigure getTitle();

    public abstract IRelationshipDecoration getDecoration();

}
