/*
 * Shows selection feedback for a dependency line. activate builds two selection shapes from the
 * host's line figure, one in the preselection colour and one in the selection colour, and
 * registers both as handles on the feedback layer. updateShapes then turns each one on or off from
 * the line's visibility and the host's status. It runs again after every preselect, deselect and
 * update call. deactivate turns both off and detaches them from the line before the superclass
 * deactivates.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.gefext.IPathShape;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;

/**
 * Shows a preselected or selected dependency as a wide translucent copy of its line on the
 * feedback layer.
 */
public class DependencySelectionFeedback extends SelectionFeedback {

    /**
     * Built anew on each activate; null before the first one.
     */
    private DependencySelectionShape preselection;

    private DependencySelectionShape selection;

    @Override
    public void activate() {
        super.activate();
        // The host's figure must be a path shape, since both feedback shapes copy its line.
        IPathShape line = (IPathShape) getHost().getFigure();
        registerHandle(preselection = new DependencySelectionShape(line,
                Colors.dependencyPreselection()), GEF.LAYER_FEEDBACK);
        registerHandle(selection = new DependencySelectionShape(line,
                Colors.dependencySelection()), GEF.LAYER_FEEDBACK);
        updateShapes();
    }

    @Override
    public void deactivate() {
        deactivateHandles(preselection, selection);
        // Hosts are cleared after the handles are deactivated, so the shapes stop following the
        // line.
        preselection.setHost(null);
        selection.setHost(null);
        super.deactivate();
    }

    @Override
    protected void onPreselected() {
        updateShapes();
    }

    @Override
    protected void onDepreselected() {
        updateShapes();
    }

    @Override
    protected void onSelected() {
        updateShapes();
    }

    @Override
    protected void onDeselected() {
        updateShapes();
    }

    /**
     * The selection shape wins over the preselection shape; a hidden line shows neither.
     */
    private void updateShapes() {
        boolean visible = getHost().getFigure().isVisible();
        boolean selected = visible && getHost().getStatus().isSelected();
        // With both statuses set, only the selection shape shows: selected is true, so preselected
        // comes out false.
        boolean preselected = visible && !selected
                && getHost().getStatus().isPreSelected();
        if (selected)
            activateHandles(selection);
        else
            deactivateHandles(selection);
        if (preselected)
            activateHandles(preselection);
        else
            deactivateHandles(preselection);
    }

    @Override
    public void update(Object hint) {
        // Visibility is read again here, so a line hidden since the last status change loses its
        // shapes.
        super.update(hint);
        updateShapes();
    }

}
