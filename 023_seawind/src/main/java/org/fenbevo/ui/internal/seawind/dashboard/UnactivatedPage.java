/*
 * Builds a page for an account that is not activated: a centred picture, a bold title, a wrapping
 * description and an action bar with an upgrade button and a link to use another account.
 * doCreateControl nests three composites, each copying its parent's colours, so the content block
 * sits in the middle of whatever area the page gets. The text area and action bar take their width
 * hints from the picture's preferred width, which ties the description's wrap width to the image.
 * The upgrade button runs a license check that syncs the library when bit 2 of the result code is
 * set, and the link signs the account out and starts a new sign-in.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import net.fenbevo.core.IAccount;
import net.fenbevo.ui.internal.e4handlers.SignInHandler;
import net.fenbevo.ui.internal.e4handlers.SignOutHandler;
import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.views.Page;

public class UnactivatedPage extends Page {

    /**
     * Hex colour strings turned into Color objects through ColorUtils.toDescriptor and the page's
     * LocalResourceManager; the title colour is a darker grey than the description colour below.
     */
    private final static String COLOR_TITLE = "#505050"; //$NON-NLS-1$

    private final static String COLOR_DESCRIPTION = "#9B9B9B"; //$NON-NLS-1$

    /**
     * Account handed to sign-out and sign-in when the "use another account" link is activated.
     */
    private IAccount account;

    /**
     * Library synced after a qualifying license check and read for the user name in
     * updateUserInfo.
     */
    private SeawindLibrary library;

    /**
     * Title bar and user name label read by updateUserInfo, which does nothing while either is
     * null.
     */
    private Composite titleBar;

    private Label userNameLabel;

    public UnactivatedPage(SeawindLibrary library, IAccount account) {
        this.library = library;
        this.account = account;
    }

    /**
     * Outer single-column composite with no spacing; the body grabs all space in both directions
     * so its centred content moves to the middle as the page resizes.
     */
    protected Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1)
                .applyTo(composite);
        Control body = createBody(composite);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,
                true).applyTo(body);
        return composite;
    }

    /**
     * Middle layer whose job is centring: the content cell grabs extra space but the content is
     * aligned CENTER on both axes, so it keeps its preferred size and floats in the middle.
     */
    private Control createBody(Composite parent) {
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
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        // A vertical gap of 24 pixels separates picture, text area and action bar.
        GridLayoutFactory.fillDefaults().spacing(0, 24).applyTo(composite);
        // Owned by this composite, so the image, colours and fonts it creates are released when
        // the composite is disposed; the same manager is passed on to createTextArea.
        LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), composite);
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setImage((Image) resources.get(
                SeawindUIPlugin.getImageDescriptor("unactivated.png"))); //$NON-NLS-1$
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true,
                false).applyTo(imageLabel);
        // The picture's preferred size, measured after the image is set, drives the width hints
        // below; for example a 200-pixel-wide image gives the text area a hint of 200 + 140 = 340
        // pixels and the action bar a hint of 200.
        Point imageSize = imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Control textArea = createTextArea(composite, resources);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL).grab(true,
                false).hint(imageSize.x + 140, SWT.DEFAULT).applyTo(textArea);
        Control actionBar = createActionBar(composite);
        if (actionBar != null)
            GridDataFactory.fillDefaults().grab(true, false)
                    .hint(imageSize.x, SWT.DEFAULT).applyTo(actionBar);
        return composite;
    }

    private Control createTextArea(Composite parent,
            LocalResourceManager resources) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        // Title and description are stacked 12 pixels apart.
        GridLayoutFactory.fillDefaults().spacing(0, 12).applyTo(composite);
        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor(COLOR_TITLE)));
        // Bold default font at 14 points for the title; the description below uses the default
        // font at normal style and 12 points.
        titleLabel.setFont((Font) resources
                .get(JFaceResources.getDefaultFontDescriptor().withStyle(SWT.BOLD)
                        .setHeight(14)));
        titleLabel
                .setText(SeawindMessages.CloudDashboardPage_ImportErrorDialog_title);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL).grab(true,
                false).applyTo(titleLabel);
        // CENTER | WRAP lets the description break into centred lines; FILL alignment stretches it
        // to the text area's hinted width, which sets where it wraps.
        Label descriptionLabel = new Label(composite, SWT.CENTER | SWT.WRAP);
        descriptionLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor(COLOR_DESCRIPTION)));
        descriptionLabel.setFont((Font) resources.get(JFaceResources
                .getDefaultFontDescriptor().setStyle(SWT.NORMAL).setHeight(12)));
        descriptionLabel
                .setText(SeawindMessages.CloudDashboardPage_Intro_message);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true,
                false).applyTo(descriptionLabel);
        return composite;
    }

    private Control createActionBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        // One column, so the button sits above the link, 7 pixels apart.
        GridLayoutFactory.fillDefaults().margins(0, 0).spacing(7, 7)
                .numColumns(1).applyTo(composite);
        Button upgradeButton = new Button(composite, SWT.NONE);
        upgradeButton.setText(
                SeawindMessages.CloudDashboardPage_UpgradeToProButton_text);
        GridDataFactory.fillDefaults().grab(true, false)
                .align(SWT.CENTER, SWT.CENTER).applyTo(upgradeButton);
        // Pressing the upgrade button only starts the license check; any library update comes from
        // the listener inside verify.
        upgradeButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                verify();
            }
        });

        // Link text is coloured with the display's system blue.
        Hyperlink reSign = new Hyperlink(composite, SWT.SINGLE);
        reSign.setText(
                SeawindMessages.CloudDashboardPage_UseAnotherAccountButton_text);
        reSign.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        GridDataFactory.fillDefaults().grab(true, false)
                .align(SWT.CENTER, SWT.CENTER).applyTo(reSign);
        reSign.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Sign-out runs before sign-in, so the account is cleared before the sign-in
                // dialog opens for the same account object.
                signOut();
                signIn();
            }

        });
        return composite;
    }

    private void signOut() {
        SignOutHandler.signOut(account);
    }

    /**
     * The dialog's parent is the display's active shell; Display.getCurrent() is non-null only on
     * the UI thread, which is where the link listener runs.
     */
    private void signIn() {
        new SignInHandler().signIn(Display.getCurrent().getActiveShell(),
                account);
    }

    /**
     * Hands the command id, a null, the numbers 7 and 9 and a listener to the verify engine; only
     * the listener's reaction to the result is decided here.
     */
    private void verify() {
        VerifyEngine20161018.verify20161018("ShowLicenseCommand", null, //$NON-NLS-1$
                7,
                new IVerifyListener() {

                    public void notifyValidity(IValidity validity) {
                        // Tests the bit of value 2 in the code: a code of 3 gives 3 & 2 = 2 and
                        // triggers sync, while a code of 1 gives 0 and does nothing.
                        if ((validity.getCode() & 2) != 0) {
                            library.sync();
                        }
                    }

                },
                9
                );
    }

    /**
     * Shows the library's user name, with an empty string for a null name, then lays out the title
     * bar and all its descendants so the label's new width takes effect.
     */
    public void updateUserInfo() {
        if (titleBar != null && userNameLabel != null) {
            userNameLabel.setText(
                    library.getUserName() == null ? "" : library.getUserName()); //$NON-NLS-1$
            titleBar.layout(true, true);
        }
    }

}
