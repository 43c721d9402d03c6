/*
 * Feedback figure that draws a soft glow along its host's outline. calculateBounds gets the
 * outline as a PathDescriptor, from the host itself when it is an IBoundingPathProvider and
 * otherwise from the host's bounds rectangle. It stores that outline and grows the path's bounds
 * by the line width on every side, and paintFigure later strokes the stored outline. Both steps
 * build an SWT Path on Display.getCurrent(), so they must run on the UI thread, and each disposes
 * that Path in a finally block.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;

public class GlowFeedbackFigure extends HandleFigure {

    private static final float[] BOUNDS_ARRAY = new float[4];

    private PathDescriptor path;

    /**
     * Thickness of the glow. Changing it revalidates the figure, so the bounds are recomputed with
     * the new margin.
     */
    private float lineWidth = 7;

    public GlowFeedbackFigure() {
    }

    /**
     * @param lineWidth
     *            the lineWidth to set
     */
    public void setLineWidth(float lineWidth) {
        if (lineWidth == this.lineWidth)
            return;
        this.lineWidth = lineWidth;
        revalidate();
    }

    /**
     * @return the lineWidth
     */
    public float getLineWidth() {
        return lineWidth;
    }

    private PathDescriptor getHostBoundingPath() {
        if (getHost() instanceof IBoundingPathProvider)
            return ((IBoundingPathProvider) getHost()).getBoundingPath();
        return getDefaultBoundingPath(getHost());
    }

    private PathDescriptor getDefaultBoundingPath(IFigure host) {
        Rectangle r = host.getBounds();
        return new PathDescriptor(7).addRectangle(r);
    }

    protected void calculateBounds(Rectangle source, Rectangle target) {
        // The field path holds the stored PathDescriptor, while the local path below is a
        // short-lived SWT Path built from it.
        this.path = getHostBoundingPath();
        if (path == null) {
            target.setBounds(source);
            return;
        }

        Path path = new Path(Display.getCurrent());
        try {
            this.path.applyTo(path);
            path.getBounds(BOUNDS_ARRAY);
            if (Util.isWindows()) {
                // Path bounds are in device pixels on Windows; convert back
                int zoom = DPIUtil.getDeviceZoom();
                float[] autoScaleDown = { DPIUtil.pixelToPoint(BOUNDS_ARRAY[0], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[1], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[2], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[3], zoom) };
                BOUNDS_ARRAY[0] = autoScaleDown[0];
                BOUNDS_ARRAY[1] = autoScaleDown[1];
                BOUNDS_ARRAY[2] = autoScaleDown[2];
                BOUNDS_ARRAY[3] = autoScaleDown[3];
            }
            // Worked example: path bounds x=10, y=20, w=100, h=50 with lw=7 give target x=3, y=13,
            // w=114, h=64, which leaves a margin of lw around the path.
            float lw = getLineWidth();
            float lw2 = lw + lw;
            target.x = (int) Math.floor(BOUNDS_ARRAY[0] - lw);
            target.y = (int) Math.floor(BOUNDS_ARRAY[1] - lw);
            target.width = (int) Math.ceil(BOUNDS_ARRAY[2] + lw2);
            target.height = (int) Math.ceil(BOUNDS_ARRAY[3] + lw2);
        } finally {
            path.dispose();
        }
    }

    /**
     * Returning false means the glow is never reported as the figure under a point.
     */
    public boolean containsPoint(int x, int y) {
        return false;
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);
        if (path == null)
            return;

        Path path = new Path(Display.getCurrent());
        try {
            this.path.applyTo(path);
            graphics.setLineJoin(SWT.JOIN_ROUND);
            graphics.setLineCap(SWT.CAP_ROUND);
            if (getHost() instanceof Shape) {
                graphics.setLineStyle(((Shape) getHost()).getLineStyle());
            } else {
                graphics.setLineStyle(Graphics.LINE_SOLID);
            }
            int alpha = 16;
            int alphaAccel = 2;
            float lw = getLineWidth();
            // Strokes run from widest to narrowest, each more opaque than the last. With lw=7 the
            // passes use widths 7 down to 1 and alpha 16, 18, 22, 28, 36, 46, 58, so the glow is
            // faint at its edge and strongest at the outline.
            while (lw > 0) {
                graphics.setAlpha(alpha);
                graphics.setLineWidth((int) lw);
                graphics.drawPath(path);
                --lw;
                alpha = alpha + alphaAccel;
                alphaAccel = alphaAccel + 2;
            }
        } finally {
            path.dispose();
        }
    }

}
