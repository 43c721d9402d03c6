/*
 * Builds a centered error screen: a fixed image, a gray wrapped message below it, and one retry
 * button that asks the library to sync. doCreateControl nests three composites, each taking the
 * parent's colors: an outer filler, a body that centers its content, and the content column. The
 * text area and the button bar get a width hint equal to the image width, so the message wraps
 * under the image. updateUserInfo refreshes a user name label inside a title bar and does nothing
 * while either of them is null.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import net.fenbevo.core.IAccount;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.views.Page;

public class FatalErrorPage extends Page {

    /**
     * Gray used for the error message text.
     */
    private static final String COLOR_DESCRIPTION = "#9B9B9B"; //$NON-NLS-1$

    /**
     * Used by the retry button and by updateUserInfo.
     */
    private SeawindLibrary library;
    private Composite titleBar;
    private Label userNameLabel;

    public FatalErrorPage(SeawindLibrary library, IAccount account) {
        this.library = library;
    }

    @Override
    protected Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        // A single column with no spacing, so the body alone fills the page.
        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1)
                .applyTo(composite);
        Control body = createBody(composite);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,
                true).applyTo(body);
        return composite;
    }

    private Control createBody(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().applyTo(composite);
        Control centerControl = createContent(composite);
        // The content grabs space in both directions but is aligned to the center, so it sits in
        // the middle of the page instead of stretching.
        GridDataFactory.fillDefaults().grab(true, true)
                .align(SWT.CENTER, SWT.CENTER).applyTo(centerControl);
        return composite;
    }

    private Control createContent(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 24).applyTo(composite);
        // Owned by the content composite, so the image, color and font it creates are released
        // when that composite is disposed.
        LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), composite);
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setImage((Image) resources.get(SeawindUIPlugin
                .getImageDescriptor("unconnect.png"))); //$NON-NLS-1$
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, false).applyTo(imageLabel);
        // The image's natural size, measured after the image is set. Its width becomes the width
        // hint for the text and button rows.
        Point imageSize = imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Control textArea = createTextArea(composite, resources);
        // Setting the hint to the image width makes a long message wrap at that width instead of
        // widening the column. For example, a 200 px wide image gives a message that wraps at 200
        // px.
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL)
                .grab(true, false).hint(imageSize.x, SWT.DEFAULT)
                .applyTo(textArea);
        Control actionBar = createActionBar(composite);
        if (actionBar != null) {
            GridDataFactory.fillDefaults().grab(true, false).hint(imageSize.x,
                    SWT.DEFAULT).applyTo(actionBar);
        }
        return composite;
    }

    private Control createTextArea(Composite parent,
            LocalResourceManager resources) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 12).applyTo(composite);
        Label descriptionLabel = new Label(composite,
                SWT.CENTER | SWT.WRAP);
        descriptionLabel.setForeground((Color) resources
                .get(ColorUtils.toDescriptor(COLOR_DESCRIPTION)));
        // The default font at 12 points with normal style, kept by the resource manager.
        descriptionLabel
                .setFont((Font) resources.get(JFaceResources
                        .getDefaultFontDescriptor().setStyle(SWT.NORMAL)
                        .setHeight(12)));
        descriptionLabel
                .setText(SeawindMessages.CloudDashboardPage_FatalError_message);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
                .grab(true, false).applyTo(descriptionLabel);
        return composite;
    }

    private Control createActionBar(Composite parent) {
        Composite actionBar = new Composite(parent, SWT.NONE);
        actionBar.setBackground(parent.getBackground());
        actionBar.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().margins(0, 0).spacing(7, 7)
                .numColumns(1).applyTo(actionBar);
        Button retryButton = new Button(actionBar, SWT.NONE);
        retryButton.setText(SeawindMessages.CloudDashboardPage_RetryButton_text);
        GridDataFactory.fillDefaults().grab(true, false)
                .align(SWT.CENTER, SWT.CENTER).applyTo(retryButton);
        // Retry only calls library.sync(); this page does not change itself in response.
        retryButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                library.sync();
            }
        });
        return actionBar;
    }

    public void updateUserInfo() {
        if (titleBar != null && userNameLabel != null) {
            // A null user name is shown as empty text, because SWT's Label.setText rejects null.
            userNameLabel
                    .setText(library.getUserName() == null ? "" //$NON-NLS-1$
                            : library.getUserName());
            // Lays out the title bar again so it fits the new label text.
            titleBar.layout(true, true);
        }
    }

}
