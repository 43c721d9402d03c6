// Host stand-in: the part of a sheet in the mind-map editor; lays its topics out as a tree.
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;

public class SheetPart extends GraphicalEditPart implements IGraphicalEditPart {

    private static final int MARGIN = 20;

    private static final int H_GAP = 40;

    private static final int V_GAP = 10;

    /**
     * Each topic box with the box of its parent topic, for the connecting lines.
     */
    private final Map<IFigure, IFigure> parentBoxes = new HashMap<IFigure, IFigure>();

    public SheetPart(ISheet sheet) {
        setModel(sheet);
    }

    /**
     * The sheet where the point lies on its figure; its topics answer for themselves.
     */
    public IPart findAt(Point position, IViewer.IPartSearchCondition condition) {
        return getFigure().containsPoint(position) ? this : null;
    }

    public Cursor getCursor(Point position) {
        return null;
    }

    public IFigure findTooltipAt(Point position) {
        return null;
    }

    @Override
    protected IFigure createFigure() {
        Figure figure = new Figure() {
            @Override
            protected void paintFigure(Graphics graphics) {
                super.paintFigure(graphics);
                graphics.setForegroundColor(ColorConstants.gray);
                for (Map.Entry<IFigure, IFigure> entry : parentBoxes.entrySet()) {
                    Rectangle child = entry.getKey().getBounds();
                    Rectangle parent = entry.getValue().getBounds();
                    graphics.drawLine(parent.right(), parent.y + parent.height / 2, child.x,
                            child.y + child.height / 2);
                }
            }
        };
        figure.setOpaque(true);
        figure.setBackgroundColor(ColorConstants.white);
        return figure;
    }

    /**
     * The topics of the central topic's tree, then those of each floating topic's tree.
     */
    @Override
    protected Object[] getModelChildren(Object model) {
        List<ITopic> topics = new ArrayList<ITopic>();
        ITopic root = getCentralTopic();
        collect(root, topics);
        for (ITopic floating : root.getChildren(ITopic.DETACHED))
            collect(floating, topics);
        return topics.toArray();
    }

    /**
     * The topic whose tree the sheet shows: its root topic.
     */
    protected ITopic getCentralTopic() {
        return ((ISheet) getModel()).getRootTopic();
    }

    /**
     * The topic and the trees of its subtopics; a folded topic's subtopics are hidden.
     */
    private static void collect(ITopic topic, List<ITopic> topics) {
        topics.add(topic);
        if (!topic.isFolded())
            for (ITopic child : topic.getChildren(ITopic.ATTACHED))
            collect(child, topics);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        layout();
    }

    @Override
    public void refresh() {
        super.refresh();
        layout();
    }

    private void layout() {
        parentBoxes.clear();
        Map<Object, IFigure> boxes = new HashMap<Object, IFigure>();
        for (IPart child : getChildren())
            boxes.put(child.getModel(), ((IGraphicalPart) child).getFigure());
        ITopic root = getCentralTopic();
        int y = MARGIN + layout(root, MARGIN, MARGIN, null, boxes) + 2 * V_GAP;
        for (ITopic floating : root.getChildren(ITopic.DETACHED))
            y += layout(floating, MARGIN, y, null, boxes) + 2 * V_GAP;
        getFigure().repaint();
    }

    /**
     * Puts the topic's box at x, centred beside its children's boxes.
     * 
     * @return the height taken by the topic's tree
     */
    private int layout(ITopic topic, int x, int y, IFigure parentBox, Map<Object, IFigure> boxes) {
        IFigure box = boxes.get(topic);
        if (box == null)
            return 0;
        Dimension size = box.getPreferredSize();
        int childrenHeight = -V_GAP;
        for (ITopic child : topic.isFolded() ? new ArrayList<ITopic>()
                : topic.getChildren(ITopic.ATTACHED)) {
            childrenHeight += V_GAP + layout(child, x + size.width + H_GAP,
                    y + childrenHeight + V_GAP, box, boxes);
        }
        int height = Math.max(size.height, childrenHeight);
        box.setBounds(new Rectangle(x, y + (height - size.height) / 2, size.width, size.height));
        if (parentBox != null)
            parentBoxes.put(box, parentBox);
        return height;
    }

}
