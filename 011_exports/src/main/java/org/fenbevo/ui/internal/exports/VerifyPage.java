/*
 * A wizard page that starts incomplete and, when shown, runs a named verification action. Its
 * callback marks the page complete and moves straight to the next page. It relinks that page's
 * Back target to skip this page. The page has no widgets of its own.
 */
package org.fenbevo.ui.internal.exports;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

@Deprecated
public class VerifyPage extends WizardPage {
    private static final String PAGE_NAME = "org.fenbevo.ui.export.verify"; //$NON-NLS-1$

    private String name;

    @Deprecated
    public VerifyPage(String name) {
        super(PAGE_NAME, ExportMessages.VerifyPage_Title, null);
        // Keeps Next and Finish disabled until the verification callback runs.
        setPageComplete(false);
        this.name = name;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            VerifyUI20141031.runAction20141031(name, getValidStatus(),
                    new Runnable() {
                        public void run() {
                            setPageComplete(true);
                            IWizardPage next = getNextPage();
                            if (next != null) {
                                // The previous page is captured before showing the next one.
                                // Setting it as the next page's previous page means Back returns
                                // to the page before this one, not to this page.
                                IWizardPage previous = getPreviousPage();
                                getContainer().showPage(next);
                                next.setPreviousPage(previous);
                            }
                        }
                    });
        }
    }

    protected int getValidStatus() {
        // Passed to runAction20141031 as the status argument. Subclasses can override it to pass
        // another value.
        return 7;
    }

    public void createControl(Composite parent) {
        // An empty composite, so the page shows only its title while verification runs.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        setControl(composite);
    }
}
