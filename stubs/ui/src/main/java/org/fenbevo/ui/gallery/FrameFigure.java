// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * A frame: a content pane with a title container below it; selected frames are highlighted.
 */
public class FrameFigure extends Figure {

    private final Figure contentPane = new Figure();

    private final Figure titleContainer = new Figure();

    private final Label title = new Label();

    private boolean selected;

    public FrameFigure() {
        setLayoutManager(new ToolbarLayout());
        setOpaque(true);
        setBorder(new LineBorder(ColorConstants.lightGray));
        add(contentPane);
        titleContainer.setLayoutManager(new FrameBorderLayout());
        titleContainer.add(title, BorderLayout.CENTER);
        add(titleContainer);
    }

    public IFigure getContentPane() {
        return contentPane;
    }

    public IFigure getTitleContainer() {
        return titleContainer;
    }

    public Label getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setBackgroundColor(selected ? ColorConstants.lightBlue : null);
        title.setForegroundColor(selected ? ColorConstants.white : null);
    }

    /**
     * @param style
     *            0 plain text, 1 text drawn as paths (drawn as plain text here)
     */
    public void setTitleRenderStyle(int style) {
    }

}
