// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.gef.status.IStatusListener;
import org.fenbevo.gef.status.StatusEvent;

/**
 * The part of one element of a gallery, shown as a frame.
 */
public class FramePart extends GraphicalEditPart {

    private FrameDecorator decorator = new FrameDecorator();

    public FramePart(Object model) {
        setModel(model);
        getStatus().addStatusListener(new IStatusListener() {
            public void statusChanged(StatusEvent event) {
                getFigure().setSelected(getStatus().isSelected());
            }
        });
    }

    public void setDecorator(FrameDecorator decorator) {
        this.decorator = decorator;
    }

    @Override
    protected IFigure createFigure() {
        return new FrameFigure();
    }

    @Override
    public FrameFigure getFigure() {
        return (FrameFigure) super.getFigure();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (decorator != null)
            decorator.decorate(this, getFigure());
    }

}
