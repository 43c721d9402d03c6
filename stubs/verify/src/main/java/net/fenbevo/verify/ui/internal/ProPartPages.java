// Host stand-in: the pages of the host's pro views and parts (verifying, unlicensed, contents).
package net.fenbevo.verify.ui.internal;

import net.fenbevo.verify.VerifyEngine20161018;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A stack of three pages in one container: a "verifying" page, an info page for the unlicensed
 * state and the contents page. Only one is shown at a time; the info page is made when first
 * shown. Nothing happens once the container is disposed.
 */
public class ProPartPages {

    private static final String VERIFYING_TEXT = "Verifying the licence..."; //$NON-NLS-1$

    private static final String NO_LICENSE_TEXT = "This is a Pro feature. " //$NON-NLS-1$
            + "No valid licence was found for it."; //$NON-NLS-1$

    private static final String BUY_TEXT = "Buy a licence"; //$NON-NLS-1$

    private static final String ENTER_LICENSE_TEXT = "Enter a licence key"; //$NON-NLS-1$

    private final String featureKey;

    private final int requiredFeatures;

    private final Composite container;

    private final Composite verifyPage;

    private final Composite contentsPage;

    private Composite infoPage = null;

    public ProPartPages(Composite parent, String featureKey, int requiredFeatures) {
        this.featureKey = featureKey;
        this.requiredFeatures = requiredFeatures;
        container = new Composite(parent, SWT.NONE);
        StackLayout layout = new StackLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);

        contentsPage = new Composite(container, SWT.NONE);
        contentsPage.setLayout(new FillLayout());

        verifyPage = new Composite(container, SWT.NONE);
        verifyPage.setLayout(new GridLayout());
        Label label = new Label(verifyPage, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        label.setText(VERIFYING_TEXT);
    }

    public Composite getContainer() {
        return container;
    }

    /**
     * @return the composite (with a FillLayout) that takes the contents of the part
     */
    public Composite getContentsPage() {
        return contentsPage;
    }

    public void showVerifyPage() {
        showPage(verifyPage);
    }

    public void showContentsPage() {
        showPage(contentsPage);
    }

    public void showInfoPage() {
        if (container.isDisposed())
            return;
        if (infoPage == null)
            infoPage = createInfoPage(container);
        showPage(infoPage);
    }

    /**
     * @return true when the contents page is the page shown
     */
    public boolean isContentsPageShown() {
        return !container.isDisposed()
                && ((StackLayout) container.getLayout()).topControl == contentsPage;
    }

    /**
     * Gives the focus to the page shown.
     */
    public void setFocus() {
        if (container.isDisposed())
            return;
        Composite page = (Composite) ((StackLayout) container.getLayout()).topControl;
        if (page != null && !page.isDisposed())
            page.setFocus();
        else
            container.setFocus();
    }

    private void showPage(Composite page) {
        if (container.isDisposed() || page.isDisposed())
            return;
        ((StackLayout) container.getLayout()).topControl = page;
        container.layout();
    }

    private Composite createInfoPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(2, false));

        Label image = new Label(page, SWT.NONE);
        image.setImage(parent.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
        image.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

        Label message = new Label(page, SWT.WRAP);
        message.setText(NO_LICENSE_TEXT);
        message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        createLink(page, BUY_TEXT);
        createLink(page, ENTER_LICENSE_TEXT);
        return page;
    }

    /**
     * Both links ask for the licence again; the answer reaches the part through its registered
     * listener.
     */
    private void createLink(Composite parent, String text) {
        Hyperlink link = new Hyperlink(parent, SWT.NONE);
        link.setText(text);
        link.setUnderlined(true);
        link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        link.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1));
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                VerifyEngine20161018.verify20161018(featureKey, null, requiredFeatures,
                        null, 1);
            }
        });
    }

}
