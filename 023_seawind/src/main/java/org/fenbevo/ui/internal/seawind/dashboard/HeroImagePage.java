/*
 * Builds a reusable centered page: a required hero image, then an optional bold title and wrapped
 * description, then an optional row of actions that subclasses add through fillActionBar.
 * doCreateControl wraps createHeroControl, which subclasses may override to adjust the layout, and
 * createHeroControl in turn calls createTextArea and createActionBar. Widths come from the image:
 * the text area is hinted to the image width plus 140, and the action bar to the image width. The
 * image, colors and fonts come from a resource manager owned by the hero composite and are
 * released when it is disposed.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.views.Page;

public class HeroImagePage extends Page {

    private static final String COLOR_TITLE = "#505050"; //$NON-NLS-1$
    private static final String COLOR_DESCRIPTION = "#9B9B9B"; //$NON-NLS-1$

    private ImageDescriptor heroImage;
    private String title;
    private String description;

    public HeroImagePage(ImageDescriptor heroImage, String title,
            String description) {
        // The image is required. The title and description may each be null, which leaves out that
        // label; when both are null, no text area is built.
        Assert.isNotNull(heroImage);
        this.heroImage = heroImage;
        this.title = title;
        this.description = description;
    }

    @Override
    protected Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().applyTo(composite);
        Control centerControl = createHeroControl(composite);
        // The hero block grabs space but is aligned to the center, so it stays its natural size in
        // the middle of the page.
        GridDataFactory.fillDefaults().grab(true, true)
                .align(SWT.CENTER, SWT.CENTER).applyTo(centerControl);
        return composite;
    }

    protected Control createHeroControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 24).applyTo(composite);
        LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), composite);
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setImage((Image) resources.get(heroImage));
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, false).applyTo(imageLabel);
        Point imageSize = imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (title != null || description != null) {
            Control textArea = createTextArea(composite, resources);
            // The text area is wider than the image. Example: a 300 px wide image gives a 440 px
            // text area and a 300 px action bar.
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL)
                    .grab(true, false).hint(imageSize.x + 140, SWT.DEFAULT)
                    .applyTo(textArea);
        }
        Control actionBar = createActionBar(composite);
        if (actionBar != null) {
            GridDataFactory.fillDefaults().grab(true, false)
                    .align(SWT.CENTER, SWT.FILL)
                    .hint(imageSize.x, SWT.DEFAULT).applyTo(actionBar);
        }
        return composite;
    }

    protected Control createTextArea(Composite parent,
            ResourceManager resources) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 12).applyTo(composite);
        if (title != null) {
            Label titleLabel = new Label(composite, SWT.NONE);
            titleLabel.setForeground((Color) resources
                    .get(ColorUtils.toDescriptor(COLOR_TITLE)));
            // The title uses the default font in bold at 14 points.
            titleLabel.setFont((Font) resources.get(JFaceResources
                    .getDefaultFontDescriptor().withStyle(SWT.BOLD)
                    .setHeight(14)));
            titleLabel.setText(title);
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL)
                    .grab(true, false).applyTo(titleLabel);
        }
        if (description != null) {
            Label descriptionLabel = new Label(composite,
                    SWT.CENTER | SWT.WRAP);
            descriptionLabel.setForeground((Color) resources
                    .get(ColorUtils.toDescriptor(COLOR_DESCRIPTION)));
            descriptionLabel
                    .setFont((Font) resources.get(JFaceResources
                            .getDefaultFontDescriptor().setStyle(SWT.NORMAL)
                            .setHeight(12)));
            descriptionLabel.setText(description);
            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL)
                    .grab(true, false).applyTo(descriptionLabel);
        }
        return composite;
    }

    /**
     * Builds the action row from whatever fillActionBar adds. When nothing is added, it disposes
     * the empty composite and returns null, so no empty row takes grid spacing.
     */
    protected Control createActionBar(Composite parent) {
        Composite actionBar = new Composite(parent, SWT.NONE);
        actionBar.setBackground(parent.getBackground());
        actionBar.setForeground(parent.getForeground());
        fillActionBar(actionBar);
        Control[] actionItems = actionBar.getChildren();
        int actionItemsLength = actionItems.length;
        if (actionItemsLength == 0) {
            // No action item?
            actionBar.dispose();
            return null;
        }
        // One column per item keeps all actions on a single row, 7 px apart.
        GridLayoutFactory.fillDefaults().margins(0, 0).spacing(7, 7)
                .numColumns(actionItemsLength).applyTo(actionBar);
        // With two items, the first is aligned to the right of its cell and the second to the
        // left, so the pair meets in the middle. Any other count centers each item in its own
        // cell.
        switch (actionItemsLength) {
            case 2:
                // 1 primary action, and 1 secondary action:
                GridDataFactory.fillDefaults().grab(true, false)
                        .align(SWT.END, SWT.FILL)
                        .applyTo(actionItems[0]);
                GridDataFactory.fillDefaults().grab(true, false)
                        .align(SWT.BEGINNING, SWT.FILL)
                        .applyTo(actionItems[1]);
                break;
            default:
                for (int i = 0; i < actionItemsLength; i++) {
                    GridDataFactory.fillDefaults().grab(true, false)
                            .align(SWT.CENTER, SWT.FILL)
                            .applyTo(actionItems[i]);
                }
                break;
        }
        return actionBar;
    }

    /**
     * Hook for subclasses. The default adds nothing, so createActionBar returns null.
     */
    protected void fillActionBar(Composite actionBar) {
    }

}
