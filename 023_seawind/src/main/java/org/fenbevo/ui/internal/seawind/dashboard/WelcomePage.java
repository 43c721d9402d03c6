/*
 * Builds the welcome page: a dashed rounded frame centred in the page, holding a drop-files
 * picture and a title. The frame is a Canvas whose size hint is recomputed from the parent's
 * client area on each resize of the parent, and its paint listener repeats the same calculation to
 * draw the border. Picture and title are stacked inside it by a grid layout whose top margin is
 * derived from the frame height.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.views.Page;

public class WelcomePage extends Page {

    /**
     * Grey used both for the dashed border and for the title text.
     */
    private final String COLOR_CONTENT = "#BBBBBB"; //$NON-NLS-1$

    /**
     * Outer composite copies the parent's colours; the content grabs all space but stays centred
     * at its own size.
     */
    protected Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().applyTo(composite);
        Control centerControl = createContent(composite);
        GridDataFactory.fillDefaults().grab(true, true)
                .align(SWT.CENTER, SWT.CENTER).applyTo(centerControl);
        return composite;
    }

    private Control createContent(Composite parent) {
        // Owned by the outer composite, so the picture, colour and font created here live until
        // that composite is disposed; the paint listener and the title both reuse it.
        LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), parent);
        Composite content = createContainerBounds(parent, resources);
        Label imageLabel = new Label(content, SWT.NONE);
        imageLabel.setImage((Image) resources
                .get(SeawindUIPlugin.getImageDescriptor("drop_files.png"))); //$NON-NLS-1$
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, false).applyTo(imageLabel);
        Control textArea = createTextArea(content, resources);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL).grab(true,
                false).applyTo(textArea);
        return content;
    }

    private Composite createContainerBounds(Composite parent,
            LocalResourceManager resources) {
        // The canvas gets its layout data and grid layout only inside the resize listener, so its
        // size follows the parent's client area each time the parent resizes.
        final Canvas container = new Canvas(parent, SWT.NONE);
        parent.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                Rectangle area = parent.getClientArea();
                // Each side is the larger of the client size and a floor (800 wide, 500 high),
                // times 0.75; for example a 1000x400 client area gives w = 750 and h = 375, and a
                // top margin of (375 - 260) / 2 = 57.
                int w = (int) ((area.width > 800 ? area.width : 800) * 0.75f);
                int h = (int) ((area.height > 500 ? area.height : 500) * 0.75f);
                GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                        .hint(w, h).grab(true, true).applyTo(container);
                GridLayoutFactory.fillDefaults()
                        .extendedMargins(0, 0, (h - 260) / 2, 0).spacing(0, 20)
                        .applyTo(container);
            }

        });
        container.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                gc.setForeground((Color) resources.get(
                        ColorUtils.toDescriptor(COLOR_CONTENT)));
                gc.setLineStyle(SWT.LINE_DASH);
                gc.setLineDash(new int[] { 5, 5 });
                gc.setLineWidth(2);
                // Recomputes the same w and h as the resize listener so the border matches the
                // hinted canvas size; starting at 1 and shrinking by 4 keeps the 2-pixel dashed
                // line inside the canvas, so w = 750 draws a frame 746 wide.
                Rectangle area = parent.getClientArea();
                int w = (int) ((area.width > 800 ? area.width : 800) * 0.75f);
                int h = (int) ((area.height > 500 ? area.height : 500) * 0.75f);
                gc.drawRoundRectangle(1, 1, w - 4, h - 4, 10, 10);
            }

        });
        return container;
    }

    private Control createTextArea(Composite parent,
            LocalResourceManager resources) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 12).applyTo(composite);
        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setForeground((Color) resources
                .get(ColorUtils.toDescriptor(COLOR_CONTENT)));
        // The title height grows by half the default font's height with integer division, so a
        // 9-point default becomes 13 and a 10-point default becomes 15.
        FontData fontData = JFaceResources.getDefaultFont().getFontData()[0];
        titleLabel.setFont((Font) resources
                .get(JFaceResources.getDefaultFontDescriptor().withStyle(SWT.BOLD)
                        .increaseHeight(fontData.getHeight() / 2)));
        titleLabel.setText(
                SeawindMessages.CloudDashboardPage_DropFileHere_message);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL).grab(true,
                false).applyTo(titleLabel);
        return composite;
    }

}
