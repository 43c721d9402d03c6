// Host stand-in: the wizard page of the host's mind-map UI that a wizard cannot finish with.
package org.fenbevo.ui.internal.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shown when a wizard has nothing to work on; it is never complete.
 */
public class UncompletablePage extends WizardPage {

    public UncompletablePage(String pageName, String title) {
        super(pageName, title, null);
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        setControl(new Composite(parent, SWT.NONE));
    }

}
