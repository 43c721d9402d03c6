/*
 * Shows selection and preselection as background bands behind the host figure. On activate it
 * registers two band figures on the background layer with CONSTRAINT_SELECTION, so
 * BackgroundLayout stretches them across the width. Each band follows the host's vertical extent
 * plus a margin. Status hooks from SelectionFeedback switch the bands' opacity, and isSelected and
 * isPreSelected report that opacity.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.gefext.HandleFigure;
import org.fenbevo.ui.gantt2.gefext.IBlankSpaceFigure;
import org.fenbevo.ui.gantt2.gefext.IFullHorizontalFigure;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;

public class BackgroundSelectionFeedback extends SelectionFeedback {

    /**
     * Band figure: BackgroundLayout reads getY and getHeight and supplies x and width.
     */
    private class BackgroundSelectionFigure extends HandleFigure
            implements IFullHorizontalFigure, IBlankSpaceFigure {

        private int y;

        private int height;

        private int space;

        public BackgroundSelectionFigure(IFigure host, Color color) {
            setHost(host);
            setBackgroundColor(color);
            setOpaque(false);
        }

        public int getHeight() {
            return height;
        }

        public int getY() {
            return y;
        }

        public void setHeight(int height) {
            if (height == this.height)
                return;
            this.height = height;
            revalidate();
        }

        public void setY(int y) {
            if (y == this.y)
                return;
            this.y = y;
            revalidate();
        }

        /**
         * Left empty because the band's bounds are set by BackgroundLayout from y and height.
         */
        @Override
        protected void calculateBounds(Rectangle source, Rectangle target) {
        }

        @Override
        protected void resetBounds() {
            // Shown only when the host's parent is showing and the host counts as visible;
            // otherwise it collapses to zero height and hides.
            if (getHost().getParent().isShowing()
                    && BackgroundSelectionFeedback.this.isHostFigureVisible()) {
                Rectangle r = BackgroundSelectionFeedback
                        .getBoundingBox(getHost());
                // Example: host y=40, height=20 and space=3 give y 37 and height 26.
                setY(r.y - space);
                setHeight(r.height + 2 * space);
                setVisible(true);
            } else {
                setY(0);
                setHeight(0);
                setVisible(false);
            }
        }

        /**
         * A new margin recomputes the band at once instead of waiting for the next reset.
         */
        public void setSpace(int space) {
            if (space != this.space) {
                this.space = space;
                resetBounds();
                revalidate();
            }
        }

    }

    protected IFigure preselection = null;

    protected IFigure selection = null;

    @Override
    public void activate() {
        super.activate();
        preselection = registerHandle(
                new BackgroundSelectionFigure(getHostFigure(), Colors
                        .preselected()),
                GEF.LAYER_BACKGROUND);
        selection = registerHandle(
                new BackgroundSelectionFigure(getHostFigure(), Colors
                        .selected()),
                GEF.LAYER_BACKGROUND);
        activateHandles(preselection, selection);
    }

    @Override
    public void deactivate() {
        deactivateHandles(preselection, selection);
        super.deactivate();
    }

    @Override
    protected void addToLayer(Object layerKey, IFigure figure,
            Object constraint) {
        // Overrides any constraint the caller passed for the two bands, so BackgroundLayout
        // registers them as bars.
        if (figure == preselection || figure == selection) {
            constraint = BackgroundLayout.CONSTRAINT_SELECTION;
        }
        super.addToLayer(layerKey, figure, constraint);
    }

    protected IFigure getHostFigure() {
        return getHost().getFigure();
    }

    /**
     * Freeform figures report their freeform extent rather than their bounds.
     */
    protected static Rectangle getBoundingBox(IFigure figure) {
        if (figure instanceof FreeformFigure)
            return ((FreeformFigure) figure).getFreeformExtent();
        return figure.getBounds();
    }

    @Override
    protected void onPreselected() {
        super.onPreselected();
        // A selected host keeps its preselection band transparent; deselecting later does not make
        // it opaque again until the next preselection.
        if (!getHost().getStatus().isSelected()) {
            preselection.setOpaque(true);
        }
    }

    @Override
    protected void onDepreselected() {
        preselection.setOpaque(false);
        super.onDepreselected();
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        selection.setOpaque(true);
    }

    @Override
    protected void onDeselected() {
        selection.setOpaque(false);
        super.onDeselected();
    }

    /**
     * Hosts implementing IHostFigureProvider decide their own visibility; all others count as
     * visible.
     */
    private boolean isHostFigureVisible() {
        if (getHost() instanceof IHostFigureProvider) {
            return ((IHostFigureProvider) getHost()).isHostFigureVisible();
        }
        return true;
    }

    public boolean isPreSelected() {
        // False before activate, while the bands are still null.
        return preselection == null ? false : preselection.isOpaque();
    }

    public boolean isSelected() {
        return selection == null ? false : selection.isOpaque();
    }

}
