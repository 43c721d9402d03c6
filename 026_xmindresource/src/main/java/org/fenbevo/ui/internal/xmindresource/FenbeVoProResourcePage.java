/*
 * Shows a resource page only after a feature check. Its verifying page, its info and upgrade page
 * and its real contents page share one StackLayout container, and only the top page is visible.
 * createControl builds the contents first, then shows the verifying page and registers this page
 * with the verify engine. It then starts a check, and notifyValidity later switches the container
 * to the contents or the info page. Subclasses supply the feature key and may override the
 * required-feature mask.
 */
package org.fenbevo.ui.internal.xmindresource;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

public abstract class FenbeVoProResourcePage extends FenbeVoResourcePage
        implements IVerifyListener {

    private Composite container;
    private Composite verifyPage;
    private Composite infoPage;
    private Composite contentsPage;

    /**
     * Starts false and is written only by notifyValidity, so isVerifyed reports false until the
     * engine has answered.
     */
    private boolean verifyed = false;

    @Override
    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        StackLayout layout = new StackLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setBackground(
                parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        container.setBackgroundMode(SWT.INHERIT_FORCE);

        // The contents page is built now but stays hidden, because the StackLayout shows only its
        // topControl, which showVerifyPage sets next.
        createContentsPage(container);
        showVerifyPage();

        // The dispose listener below undoes this registration, so the engine is not left holding a
        // page whose widgets are gone.
        VerifyEngine20161018.addVerifyListener(this);
        container.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                VerifyEngine20161018.removeVerifyListener(
                        FenbeVoProResourcePage.this);
            }
        });

        // Passes this page as an argument and 2 as the last one, while the upgrade button passes
        // null and 1.
        VerifyEngine20161018.verify20161018(getFeatureKey(), null,
                getRequiredFeatures(), this, 2);

        setControl(container);
    }

    private void createContentsPage(Composite parent) {
        contentsPage = new Composite(parent, SWT.NONE);
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(contentsPage);
        contentsPage.setBackground(
                parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        createViewer(contentsPage);
        Label sep = new Label(contentsPage, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(GridData.FILL_BOTH));
        createSelectAllCheck(contentsPage);
    }

    private void showVerifyPage() {
        // The show methods can run from asyncExec after the page is closed; returning here avoids
        // building children on a disposed parent, which SWT rejects with an exception.
        if (container == null || container.isDisposed())
            return;

        // Built lazily and at most once; later calls only bring the same composite back to the
        // top.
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

    private void showContentsPage() {
        if (container == null || container.isDisposed())
            return;

        // Normally already set by createControl, so this branch only guards against being called
        // before that.
        if (contentsPage == null) {
            createContentsPage(container);
        }

        showPage(contentsPage);
    }

    /**
     * The page must be a child of the container for StackLayout to show it.
     */
    private void showPage(Composite page) {
        if (page == null || page.isDisposed())
            return;

        if (container == null || container.isDisposed())
            return;

        StackLayout layout = (StackLayout) container.getLayout();
        layout.topControl = page;
        // Setting topControl alone changes nothing on screen; the relayout is what hides the old
        // page and shows the new one.
        container.layout();
    }

    private void createVerifyPage(Composite parent) {
        verifyPage = new Composite(parent, SWT.NONE);
        verifyPage.setLayout(new GridLayout());
        createVerifyMessageArea(verifyPage);
    }

    private void createInfoPage(Composite parent) {
        infoPage = new Composite(parent, SWT.NONE);
        infoPage.setLayout(new GridLayout());
        createMessageArea(infoPage);
        createLinks(infoPage);
    }

    private void createVerifyMessageArea(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        label.setText(Messages.FenbeVoProResourcePage_Verifying);
    }

    private void createMessageArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(composite.getParent().getBackground());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

        GridLayout layout = new GridLayout(1, false);
        layout.marginTop = 20;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 25;
        composite.setLayout(layout);

        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setBackground(imageLabel.getParent().getBackground());
        imageLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, false));

        // The colour and the enlarged font below are both fetched through this manager.
        LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources());

        // The image is created for the current display from the plugin's image descriptor.
        imageLabel.setImage(FenbeVoResourcePlugin
                .imageFrom("xmindresource/dialog_pro.png") //$NON-NLS-1$
                .createImage(false, Display.getCurrent()));

        Composite composite2 = new Composite(composite, SWT.NONE);
        composite2.setBackground(composite2.getParent().getBackground());
        composite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout layout2 = new GridLayout(1, false);
        layout2.marginWidth = 20;
        layout2.marginHeight = 0;
        layout2.verticalSpacing = 0;
        composite2.setLayout(layout2);

        Label label = new Label(composite2, SWT.NONE);
        label.setBackground(label.getParent().getBackground());
        label.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#aaaaaa"))); //$NON-NLS-1$
        label.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, false));
        label.setAlignment(SWT.CENTER);
        label.setText(Messages.FenbeVoProResourcePage_Update_to_New_Feature);
        // The font is derived from the label's own font data through relativeHeight with an
        // argument of 2, so it follows the platform's default font.
        label.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.relativeHeight(label.getFont().getFontData(), 2))));
    }

    private void createLinks(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        composite.setLayoutData(gridData);

        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginTop = 0;
        // The 80-pixel bottom margin keeps the button clear of the page's lower edge.
        layout.marginBottom = 80;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        Button upgradeButton = new Button(composite, SWT.PUSH);
        upgradeButton.setBackground(composite.getBackground());
        GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        // A 180-pixel width hint gives the button a fixed width whatever the length of its label.
        layoutData.widthHint = 180;
        upgradeButton.setLayoutData(layoutData);
        upgradeButton.setText(Messages.FenbeVoProResourcePage_Update_to_Pro);

        upgradeButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // Starts another check with no listener argument and 1 as the last value; this
                // method does not switch pages itself.
                VerifyEngine20161018.verify20161018(getFeatureKey(), null,
                        getRequiredFeatures(), null, 1);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * The key is passed to both verify calls, the one at creation and the one from the upgrade
     * button.
     */
    protected abstract String getFeatureKey();

    /**
     * A bitmask of the bits 1, 2 and 4; notifyValidity accepts a result that shares any one of
     * them.
     */
    protected int getRequiredFeatures() {
        return 7;
    }

    protected boolean isVerifyed() {
        return this.verifyed;
    }

    /**
     * Does nothing once the container is gone, so a late answer from the engine leaves a closed
     * page alone.
     */
    public void notifyValidity(IValidity validity) {
        if (container == null || container.isDisposed())
            return;

        // A single shared bit is enough. For example, a code of 4 gives 4 & 7 = 4, which is valid,
        // and a code of 8 gives 8 & 7 = 0, which is not valid.
        final boolean valid = (validity.getCode()
                & this.getRequiredFeatures()) != 0;
        // The flag is set at once, before the queued page switch below runs.
        this.verifyed = valid;

        // The switch is queued on the display thread so that the widget calls are legal even if
        // the engine notifies from another thread. The show methods check again for disposal when
        // the switch finally runs.
        container.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (valid) {
                    showContentsPage();
                } else {
                    showInfoPage();
                }
            }
        });
    }

}
