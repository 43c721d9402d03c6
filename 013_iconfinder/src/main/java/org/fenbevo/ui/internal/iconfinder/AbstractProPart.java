/*
 * Gates a part's real contents behind a feature check by swapping among three stacked pages: a
 * waiting message, a notice with links to obtain a license, and the subclass's own controls.
 * createContent builds the stack, registers the part as a verify listener and asks
 * VerifyEngine20161018 to check the feature key. The answer arrives in notifyValidity, which moves
 * to the UI thread and raises either the contents page or the info page. The verify and info pages
 * are built on first show and then reused. Subclasses supply the feature key, the usage-tracking
 * key and the contents through the three abstract methods.
 */
package org.fenbevo.ui.internal.iconfinder;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;
import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public abstract class AbstractProPart extends ModelPart implements
        IVerifyListener {

    /**
     * Holds every page in a StackLayout, so only the page set as topControl is visible; the show
     * methods do nothing once it is null or disposed.
     */
    private Composite container;

    private Composite verifyPage;

    private Composite infoPage;

    private Composite contentsPage;

    /**
     * The order matters. The container and its layout must exist before any page is created, and
     * the listener is registered before verification starts so the answer can reach
     * notifyValidity. The contents page is built here, hidden under the verify page, so
     * doCreatePartControl runs once and showContentsPage later only raises it.
     */
    protected void createContent(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        StackLayout layout = new StackLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);

        createContentsPage(container);

        showVerifyPage();

        VerifyEngine20161018.addVerifyListener(this);
        // Removing the listener on dispose stops notifyValidity from being called for a part whose
        // widgets are gone.
        container.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                VerifyEngine20161018.removeVerifyListener(AbstractProPart.this);
            }
        });

        VerifyEngine20161018.verify20161018(getFeatureKey(), null,
                getRequiredFeatures(), this, 0);
    }

    /**
     * Bit mask that notifyValidity matches against the validity code and that
     * getRequiredLicenseName tests for bit 4; subclasses may override it.
     */
    protected int getRequiredFeatures() {
        return 7;
    }

    private void showVerifyPage() {
        if (container == null || container.isDisposed())
            return;

        if (verifyPage == null) {
            createVerifyPage(container);
        }
        showPage(verifyPage);
    }

    private void showInfoPage() {
        if (container == null || container.isDisposed())
            return;

        if (infoPage == null) {
            createInfoPage(container);
        }
        showPage(infoPage);
    }

    /**
     * Each call records a view under getUserDataKey, so raising this page again counts again.
     */
    private void showContentsPage() {
        if (container == null || container.isDisposed())
            return;

        if (contentsPage == null) {
            createContentsPage(container);
        }
        showPage(contentsPage);

        VerifyUI20141031.getUsageDataCollector().trackView(getUserDataKey());
    }

    /**
     * Ignores a null or disposed page and a disposed container; container.layout() is needed for
     * the StackLayout to apply the new topControl.
     */
    private void showPage(Composite page) {
        if (page == null || page.isDisposed())
            return;

        if (container == null || container.isDisposed())
            return;

        ((StackLayout) container.getLayout()).topControl = page;
        container.layout();
    }

    private void createVerifyPage(Composite parent) {
        verifyPage = new Composite(parent, SWT.NONE);
        GridLayout mainPageLayout = new GridLayout();
        verifyPage.setLayout(mainPageLayout);

        createVerifyMessageArea(verifyPage);
    }

    private void createInfoPage(Composite parent) {
        infoPage = new Composite(parent, SWT.NONE);
        GridLayout mainPageLayout = new GridLayout();
        infoPage.setLayout(mainPageLayout);

        createMessageArea(infoPage);
        createLinks(infoPage);
    }

    /**
     * Chooses the message from bit 4 of getRequiredFeatures. With the default 7 the bit is set, so
     * the "Any" message is used; a mask such as 3 would select the "Pro" message. Either way the
     * branding version property is bound in, or an empty string when it is unset, and the result
     * is trimmed.
     */
    private String getRequiredLicenseName() {
        int status = getRequiredFeatures();
        String buildVersion = System.getProperty(
                "org.fenbevo.product.brandingVersion", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if ((status & 4) == 0)
            return NLS.bind(Messages.ProPart_InfoPage_LicenseName_Pro,
                    buildVersion).trim();
        else
            return NLS.bind(Messages.ProPart_InfoPage_licenseName_Any,
                    buildVersion).trim();
    }

    private void createVerifyMessageArea(Composite parent) {
        Label messageLabel = new Label(parent, SWT.WRAP);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        messageLabel.setText(Messages.ProPart_VerifyingState_label);
    }

    /**
     * Two-column row: the system information icon sits in the first column and a wrapping label
     * naming the required license fills the rest of the width.
     */
    private void createMessageArea(Composite parent) {
        Composite messageArea = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.widthHint = SWT.DEFAULT;
        gridData.heightHint = SWT.DEFAULT;
        messageArea.setLayoutData(gridData);
        GridLayout messageAreaLayout = new GridLayout(2, false);
        messageAreaLayout.marginWidth = 0;
        messageAreaLayout.marginHeight = 10;
        messageAreaLayout.verticalSpacing = 0;
        messageAreaLayout.horizontalSpacing = 10;
        messageArea.setLayout(messageAreaLayout);

        Label noteImage = new Label(messageArea, SWT.NONE);
        noteImage.setImage(parent.getDisplay().getSystemImage(
                SWT.ICON_INFORMATION));
        GridData gridData2 = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
        gridData2.widthHint = SWT.DEFAULT;
        gridData2.heightHint = SWT.DEFAULT;
        noteImage.setLayoutData(gridData2);

        Label messageLabel = new Label(messageArea, SWT.WRAP);
        messageLabel.setText(NLS.bind(Messages.ProPart_NoValid_description,
                getRequiredLicenseName()));

        GridData gridData3 = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData3.widthHint = SWT.DEFAULT;
        gridData3.heightHint = SWT.DEFAULT;
        messageLabel.setLayoutData(gridData3);

    }

    /**
     * Both links make the same verify20161018 call for the feature key, with no listener and 1 as
     * the last argument; they differ only in their text.
     */
    private void createLinks(Composite parent) {
        Composite linksContainer = new Composite(parent, SWT.NONE);
        GridLayout linksLayout = new GridLayout(1, false);
        linksLayout.horizontalSpacing = 10;
        linksContainer.setLayout(linksLayout);

        GridData linkContainerData = new GridData(SWT.FILL, SWT.TOP, true,
                false);
        linkContainerData.widthHint = SWT.DEFAULT;
        linkContainerData.heightHint = SWT.DEFAULT;
        linksContainer.setLayoutData(linkContainerData);

        String requiredLicenseName = getRequiredLicenseName();
        final Hyperlink buyLink = new Hyperlink(linksContainer, SWT.NONE);
        buyLink.setText(NLS
                .bind(Messages.ProPart_Buy_For_LicenseName, requiredLicenseName));
        GridData gridData = new GridData(SWT.BEGINNING, SWT.BOTTOM, false,
                false);
        gridData.widthHint = SWT.DEFAULT;
        gridData.heightHint = SWT.DEFAULT;
        buyLink.setLayoutData(gridData);
        buyLink.setForeground(parent.getDisplay().getSystemColor(
                SWT.COLOR_BLUE));
        // Underlining on enter and removing it on exit gives hover feedback; the same pattern is
        // used for signInLink.
        buyLink.addHyperlinkListener(new IHyperlinkListener() {
            public void linkExited(HyperlinkEvent e) {
                buyLink.setUnderlined(false);
            }

            public void linkEntered(HyperlinkEvent e) {
                buyLink.setUnderlined(true);
            }

            public void linkActivated(HyperlinkEvent e) {
                VerifyEngine20161018.verify20161018(
                        getFeatureKey(),
                        null,
                        getRequiredFeatures(),
                        null,
                        1);
            }
        });

        final Hyperlink signInLink = new Hyperlink(linksContainer, SWT.NONE);
        signInLink.setText(Messages.ProPart_EnterLicense_label);
        GridData gridData2 = new GridData(SWT.BEGINNING, SWT.BOTTOM, false,
                false);
        gridData2.widthHint = SWT.DEFAULT;
        gridData2.heightHint = SWT.DEFAULT;
        signInLink.setLayoutData(gridData2);
        signInLink.setForeground(parent.getDisplay().getSystemColor(
                SWT.COLOR_BLUE));
        signInLink.addHyperlinkListener(new IHyperlinkListener() {
            public void linkExited(HyperlinkEvent e) {
                signInLink.setUnderlined(false);
            }

            public void linkEntered(HyperlinkEvent e) {
                signInLink.setUnderlined(true);
            }

            public void linkActivated(HyperlinkEvent e) {
                VerifyEngine20161018.verify20161018(
                        getFeatureKey(),
                        null,
                        getRequiredFeatures(),
                        null,
                        1);
            }
        });
    }

    /**
     * Sets contentsPage before the subclass fills it; the FillLayout makes the subclass's control
     * span the whole page.
     */
    private void createContentsPage(Composite parent) {
        contentsPage = new Composite(parent, SWT.NONE);
        contentsPage.setLayout(new FillLayout());
        doCreatePartControl(contentsPage);
    }

    protected abstract String getFeatureKey();

    protected abstract void doCreatePartControl(Composite parent);

    protected abstract String getUserDataKey();

    /**
     * A code is valid when it shares any bit with getRequiredFeatures. With the default 7, code 2
     * gives 2 & 7 = 2 and shows the contents, while code 8 gives 0 and shows the info page. The
     * switch is posted with asyncExec because SWT widgets may only be touched on the display
     * thread. The show methods check for disposal again because the container may be disposed
     * before the runnable runs.
     */
    public final void notifyValidity(IValidity validity) {
        if (container == null || container.isDisposed())
            return;
        final boolean valid = (validity.getCode() & getRequiredFeatures()) != 0;

        container.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (valid)
                    showContentsPage();
                else
                    showInfoPage();
            }
        });
    }
}
