// Host stand-in: the part of a topic in the mind-map editor, a titled box.
package org.fenbevo.ui.internal.editor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.gef.status.IStatusListener;
import org.fenbevo.gef.status.StatusEvent;

public class TopicPart extends GraphicalEditPart implements IStatusListener {

    public TopicPart(ITopic topic) {
        setModel(topic);
    }

    public ITopic getTopic() {
        return (ITopic) getModel();
    }

    @Override
    protected IFigure createFigure() {
        Label label = new Label(getTopic().getTitleText());
        label.setOpaque(true);
        label.setBackgroundColor(ColorConstants.white);
        label.setBorder(new CompoundBorder(new LineBorder(ColorConstants.gray, 1),
                new MarginBorder(4, 8, 4, 8)));
        return label;
    }

    @Override
    protected void onActivated() {
        super.onActivated();
        getStatus().addStatusListener(this);
    }

    @Override
    protected void onDeactivated() {
        getStatus().removeStatusListener(this);
        super.onDeactivated();
    }

    @Override
    public void refresh() {
        super.refresh();
        ((Label) getFigure()).setText(getTopic().getTitleText());
    }

    public void statusChanged(StatusEvent event) {
        getFigure().setBackgroundColor(getStatus().isSelected() ? ColorConstants.lightBlue
                : ColorConstants.white);
    }

}
