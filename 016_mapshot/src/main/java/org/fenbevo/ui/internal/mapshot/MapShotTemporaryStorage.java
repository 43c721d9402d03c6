package org.fenbevo.ui.internal.mapshot;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * The size label and the buttons of a map shot, kept while the map shot tools take turns on the
 * viewer. They are shown in the viewer's skylight layer.
 */
public class MapShotTemporaryStorage {

    private final IGraphicalViewer viewer;

    private TransparentCornerLabel sizeLabel;

    private final Map<String, Button> buttons = new LinkedHashMap<String, Button>();

    public MapShotTemporaryStorage(IGraphicalViewer viewer) {
        this.viewer = viewer;
    }

    public TransparentCornerLabel getSizeLabel() {
        return sizeLabel;
    }

    public void setSizeLabel(TransparentCornerLabel sizeLabel) {
        this.sizeLabel = sizeLabel;
    }

    /**
     * The button of the id ("Cancel", "Save" or "Copy"), made and shown on first use.
     */
    public Button getEnsureButton(String id) {
        Button button = buttons.get(id);
        if (button == null) {
            button = new Button(id, "Cancel".equals(id) ? Messages.MapShot_Cancel //$NON-NLS-1$
                    : "Save".equals(id) ? Messages.MapShot_Save : Messages.MapShot_Copy, //$NON-NLS-1$
                    null);
            Layer layer = viewer.getLayer(MindMapUI.LAYER_SKYLIGHT);
            if (layer != null)
                layer.add(button);
            buttons.put(id, button);
        }
        return button;
    }

    /**
     * The id of the shown button at the point of the skylight layer, or null; the buttons show
     * whether the point is over them.
     */
    public String findButton(Point point) {
        String found = null;
        for (Map.Entry<String, Button> entry : buttons.entrySet()) {
            Button button = entry.getValue();
            boolean over = button.isVisible() && button.containsPoint(point);
            if (button.isHover() != over)
                button.setHover(over);
            if (over)
                found = entry.getKey();
        }
        return found;
    }

    public void hideButtons() {
        for (Button button : buttons.values())
            button.setVisible(false);
    }

    /**
     * Takes the label and the buttons off the viewer.
     */
    public void clear() {
        if (sizeLabel != null)
            remove(sizeLabel);
        sizeLabel = null;
        for (Button button : buttons.values())
            remove(button);
        buttons.clear();
    }

    private static void remove(IFigure figure) {
        if (figure.getParent() != null)
            figure.getParent().remove(figure);
    }

}
