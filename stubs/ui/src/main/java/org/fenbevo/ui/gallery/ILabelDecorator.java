// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.IFigure;

/**
 * A label provider that also fills the content pane of an element's frame.
 * 
 * @return the figure to show as the frame's content
 */
public interface ILabelDecorator {

    IFigure decorateFigure(IFigure figure, Object element, IDecorationContext context);

}
