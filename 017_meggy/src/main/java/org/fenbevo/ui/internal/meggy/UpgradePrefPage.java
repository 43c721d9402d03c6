/*
 * Preference page that shows the product's license state and a switch for the pro-features
 * activity. init registers the page for activity changes and license notifications. createContents
 * shows a "verifying" page and starts a verification whose result is handed to updateControls.
 * updateControls runs on the UI thread and switches a PageBook to either the activated page
 * (license type and licensee link) or the unactivated page (hide checkbox and upgrade button),
 * each built lazily. The checkbox is the inverse of whether the activity
 * "org.fenbevo.ui.activities.proFeatures" is enabled: it is applied on OK, reset by defaults, and
 * refreshed when activities change elsewhere. dispose removes both listeners.
 */
package org.fenbevo.ui.internal.meggy;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.activities.ActivityManagerEvent;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IActivityManagerListener;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.AbstractHyperlink;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.dialogs.AboutDialog;
import org.eclipse.ui.part.PageBook;
import org.fenbevo.ui.resources.ColorUtils;

public class UpgradePrefPage extends PreferencePage implements
        IWorkbenchPreferencePage, IVerifyListener, IActivityManagerListener {

    private IWorkbench workbench;

    private IWorkbenchActivitySupport activitySupport;

    private IActivityManager activityManager;

    private PageBook pageBook;

    /**
     * The three pages share the PageBook as parent, and only one is shown at a time; each is
     * rebuilt on demand if missing or disposed.
     */
    private Control controlForVerifying;

    private Control controlForUnactivated;

    private Control controlForActivated;

    /**
     * This label and the link below exist only once the activated page was built, so every later
     * use checks them for null and disposal.
     */
    private Label licenseTypeLabel;

    private Hyperlink licenseInfoLink;

    private ResourceManager resources;

    /**
     * The checkbox is created only with the unactivated page; performOk, performDefaults and
     * activity callbacks do nothing to the preference while it is null or disposed.
     */
    private Button hideProFeaturesCheckBox;

    @Override
    public void init(IWorkbench workbench) {
        this.workbench = workbench;
        this.activitySupport = workbench.getActivitySupport();
        // With no activity support the manager stays null; the page then treats pro features as
        // enabled and never changes them.
        this.activityManager = activitySupport == null ? null
                : activitySupport.getActivityManager();
        if (activityManager != null) {
            activityManager.addActivityManagerListener(this);
        }
        // Adds this page as a verification listener so notifyValidity can update the page; dispose
        // removes it.
        VerifyEngine20161018.addVerifyListener(this);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Tying the resource manager to the parent means the link colour allocated through it is
        // released when the parent is disposed.
        resources = new LocalResourceManager(JFaceResources.getResources(),
                parent);
        initializeDialogUnits(parent);
        pageBook = new PageBook(parent, SWT.NONE);
        pageBook.setBackground(parent.getBackground());
        // The placeholder stays visible until the first validity result arrives through
        // updateControls.
        pageBook.showPage(getControlForVerifying(pageBook));

        // The anonymous listener sends the result to updateControls, which is safe to call from
        // any thread.
        VerifyEngine20161018.verify20161018(null, null, 255,
                new IVerifyListener() {
                    @Override
                    public void notifyValidity(IValidity validity) {
                        updateControls(validity);
                    }
                }, 2);
        return pageBook;
    }

    private Control getControlForVerifying(Composite parent) {
        // A disposed page is rebuilt rather than reused, because its widgets can no longer be
        // shown.
        if (controlForVerifying == null || controlForVerifying.isDisposed()) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setBackground(parent.getBackground());
            GridLayout compositeLayout = new GridLayout(1, false);
            compositeLayout.marginWidth = 0;
            compositeLayout.marginHeight = 0;
            compositeLayout.marginTop = 0;
            compositeLayout.verticalSpacing = 10;
            compositeLayout.horizontalSpacing = 0;
            composite.setLayout(compositeLayout);
            composite.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, true));

            Label label = new Label(composite, SWT.NONE);
            label.setBackground(composite.getBackground());
            label.setText(Messages.UpgradePrefPage_Verifying_text);
            label.setLayoutData(
                    new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

            controlForVerifying = composite;
        }
        return controlForVerifying;
    }

    private Control getControlForActivated(Composite parent) {
        if (controlForActivated == null || controlForActivated.isDisposed()) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout compositeLayout = new GridLayout(1, false);
            compositeLayout.marginWidth = 0;
            compositeLayout.marginHeight = 0;
            compositeLayout.marginTop = 0;
            compositeLayout.verticalSpacing = 10;
            compositeLayout.horizontalSpacing = 0;
            composite.setLayout(compositeLayout);
            composite.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, true));

            licenseTypeLabel = new Label(composite, SWT.WRAP);
            licenseTypeLabel.setLayoutData(
                    new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
            // Placeholder text until updateControls binds the real license type.
            licenseTypeLabel.setText("..."); //$NON-NLS-1$

            licenseInfoLink = new Hyperlink(composite, SWT.NONE);
            // Disable the focus indicator:
            try {
                // Reflection sets the hyperlink's private focus-painting flag to false; any
                // failure is swallowed, and the link then keeps its default focus painting.
                Field fPaintFocus = AbstractHyperlink.class
                        .getDeclaredField("paintFocus"); //$NON-NLS-1$
                fPaintFocus.setAccessible(true);
                fPaintFocus.set(licenseInfoLink, Boolean.FALSE);
            } catch (Throwable e) {
            }
            licenseInfoLink.setLayoutData(
                    new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
            // The licensee system property only seeds the text; updateControls replaces it with
            // the bound "licensed to" message.
            String licensee = System
                    .getProperty("org.fenbevo.product.license.licensee"); //$NON-NLS-1$
            if (licensee != null) {
                licenseInfoLink.setText(licensee.trim());
            }
            // The colour comes from a hex descriptor through the page's resource manager, which
            // owns the allocated Color.
            licenseInfoLink.setForeground((Color) resources
                    .get(ColorUtils.toDescriptor("#0082F9"))); //$NON-NLS-1$
            licenseInfoLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    showLicenseInfo();
                }
            });

            controlForActivated = composite;
        }
        return controlForActivated;
    }

    private Control getControlForUnactivated(Composite parent) {
        if (controlForUnactivated == null
                || controlForUnactivated.isDisposed()) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout compositeLayout = new GridLayout(1, false);
            compositeLayout.marginWidth = 0;
            compositeLayout.marginHeight = 0;
            compositeLayout.verticalSpacing = 10;
            compositeLayout.horizontalSpacing = 5;
            composite.setLayout(compositeLayout);
            composite.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, true));

            Label descriptionLabel = new Label(composite, SWT.WRAP);
            descriptionLabel.setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, false, false));
            descriptionLabel
                    .setText(Messages.UpgradePrefPage_description_label);

            Composite form = new Composite(composite, SWT.NONE);
            form.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, false));
            GridLayout formLayout = new GridLayout();
            formLayout.marginWidth = 5;
            formLayout.marginHeight = 5;
            formLayout.verticalSpacing = 15;
            formLayout.horizontalSpacing = 5;
            form.setLayout(formLayout);

            hideProFeaturesCheckBox = new Button(form, SWT.CHECK);
            hideProFeaturesCheckBox
                    .setText(Messages.UpgradePrefPage_hideButton_text);
            // Checked means hidden, so the initial state is the inverse of whether the activity is
            // currently enabled.
            hideProFeaturesCheckBox.setSelection(!isProFeaturesEnabled());

            Button upgrade = new Button(form, SWT.NONE);
            upgrade.setText(Messages.UpgradePrefPage_upgradeButton_text);
            upgrade.setLayoutData(
                    new GridData(SWT.LEFT, SWT.CENTER, true, true));
            upgrade.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    upgrade();
                }
            });

            controlForUnactivated = composite;
        }
        return controlForUnactivated;
    }

    private void showLicenseInfo() {
        // No listener is passed, so nothing on this page reacts to the result of this call.
        VerifyEngine20161018.verify20161018("ShowLicenseInPrefPage", null, //$NON-NLS-1$
                7, null, 9);
    }

    private void upgrade() {
        VerifyEngine20161018.verify20161018("UpgradeInPrefPage", null, 7, //$NON-NLS-1$
                new IVerifyListener() {
                    @Override
                    public void notifyValidity(IValidity validity) {
                        // The about dialog opens only when bit 2 of the code is set and the
                        // license header reports type "C"; any other result leaves the page
                        // unchanged here.
                        if ((validity.getCode() & 2) != 0
                                && "C".equals( //$NON-NLS-1$
                                        validity.getLicenseKeyHeader()
                                                .getLicenseType())) {
                            // License of type "C": show the about dialog right away
                            IWorkbenchWindow window = workbench
                                    .getActiveWorkbenchWindow();
                            // With no active workbench window, the dialog gets a null parent
                            // shell.
                            Shell shell = window == null ? null
                                    : window.getShell();
                            new AboutDialog(shell).open();
                        }
                    }
                }, 0);
    }

    @Override
    protected void performDefaults() {
        // Unlike the checkbox on OK, restoring defaults enables the activity at once, without
        // waiting for OK.
        if (hideProFeaturesCheckBox != null
                && !hideProFeaturesCheckBox.isDisposed()) {
            hideProFeaturesCheckBox.setSelection(false);
            setProFeaturesEnabled(true);
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        if (hideProFeaturesCheckBox != null
                && !hideProFeaturesCheckBox.isDisposed()) {
            // The checkbox state is inverted, so an unchecked box enables the activity.
            setProFeaturesEnabled(!hideProFeaturesCheckBox.getSelection());
        }
        return super.performOk();
    }

    @Override
    public void dispose() {
        // Both listeners are removed so that neither the activity manager nor the verify engine
        // keeps calling a disposed page.
        if (activityManager != null) {
            activityManager.removeActivityManagerListener(this);
            activityManager = null;
        }
        VerifyEngine20161018.removeVerifyListener(this);
        super.dispose();
    }

    private String getLicenseTypeContent(int currentStatus) {
        // The branding version is read with a default so that a missing property does not put a
        // null into the bound text.
        String brandingVersion = System.getProperty(
                "org.fenbevo.product.brandingVersion", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String licenseTypeContent = null;
        // Bits are tested in the order 2, then 1, then 4. A status of 6 gives the Pro text, a
        // status of 5 gives the subscription text, and 0 gives null, which selects the unactivated
        // page.
        if ((currentStatus & 2) != 0) {
            licenseTypeContent = NLS.bind(
                    Messages.UpgradePrefPage_contentType_FenbeVoPro,
                    brandingVersion);
        } else if ((currentStatus & 1) != 0) {
            licenseTypeContent = Messages.UpgradePrefPage_contentType_FenbeVoProSubscription;
        } else if ((currentStatus & 4) != 0) {
            licenseTypeContent = NLS.bind(
                    Messages.UpgradePrefPage_contentType_FenbeVoPlus,
                    brandingVersion);
        }
        return licenseTypeContent;
    }

    @Override
    public void notifyValidity(IValidity validity) {
        updateControls(validity);
    }

    private void updateControls(final IValidity validity) {
        if (pageBook != null && !pageBook.isDisposed()) {
            // syncExec runs the update on the display's UI thread and blocks the caller until it
            // finishes, so notifications from a background thread can still touch widgets.
            pageBook.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    // The page may be disposed between scheduling and running, so the check is
                    // repeated inside the runnable.
                    if (pageBook == null || pageBook.isDisposed())
                        return;
                    int currentStatus = validity.getCode();
                    String licenseTypeContent = getLicenseTypeContent(
                            currentStatus);
                    if (licenseTypeContent != null) {
                        // Switching pages builds the activated page first if needed; that build is
                        // what creates the label and link checked below.
                        pageBook.showPage(getControlForActivated(pageBook));
                        if (licenseTypeLabel != null
                                && !licenseTypeLabel.isDisposed()) {
                            licenseTypeLabel.setText(
                                    NLS.bind(Messages.UpgradePrefPage_licenseType_activatedAs_label,
                                            licenseTypeContent));
                        }
                        if (licenseInfoLink != null
                                && !licenseInfoLink.isDisposed()) {
                            licenseInfoLink.setText(
                                    NLS.bind(Messages.UpgradePrefPage_licenseType_licenseTo_text,
                                            validity.getLicensedTo()));
                        }
                    } else {
                        // A null license text, for example from code 0, falls back to the upgrade
                        // page.
                        pageBook.showPage(getControlForUnactivated(pageBook));
                    }
                    // The whole tree is laid out again because the shown page and label texts may
                    // have changed size.
                    pageBook.layout(true, true);
                }
            });
        }
    }

    @Override
    public void activityManagerChanged(
            ActivityManagerEvent activityManagerEvent) {
        if (hideProFeaturesCheckBox != null
                && !hideProFeaturesCheckBox.isDisposed()) {
            // The checkbox is refreshed on the UI thread whenever the enabled activities change,
            // including changes made from other pages.
            hideProFeaturesCheckBox.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (hideProFeaturesCheckBox != null
                            && !hideProFeaturesCheckBox.isDisposed()) {
                        hideProFeaturesCheckBox
                                .setSelection(!isProFeaturesEnabled());
                    }
                }
            });
        }
    }

    private boolean isProFeaturesEnabled() {
        // With no activity manager, pro features count as enabled, so the checkbox starts
        // unchecked.
        if (activityManager == null)
            return true;
        return activityManager.getEnabledActivityIds()
                .contains("org.fenbevo.ui.activities.proFeatures"); //$NON-NLS-1$
    }

    private void setProFeaturesEnabled(boolean enabled) {
        if (activityManager == null || activitySupport == null)
            return;
        // The enabled set is copied so it can be edited and then submitted as a whole. Adding or
        // removing the id is harmless if it is already in the requested state.
        Set<String> enabledActivityIds = new HashSet<String>(
                activityManager.getEnabledActivityIds());
        if (enabled) {
            enabledActivityIds.add("org.fenbevo.ui.activities.proFeatures"); //$NON-NLS-1$
        } else {
            enabledActivityIds
                    .remove("org.fenbevo.ui.activities.proFeatures"); //$NON-NLS-1$
        }
        // The whole edited set is handed to the activity support, which replaces the enabled
        // activity ids.
        activitySupport.setEnabledActivityIds(enabledActivityIds);
    }

}
