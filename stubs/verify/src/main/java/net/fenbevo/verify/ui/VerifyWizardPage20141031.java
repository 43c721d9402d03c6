// Host stand-in: the licence page in front of a gated wizard's pages. Like a licence server that
// refuses every request, the check finds no licence: the page says so and stays incomplete, and
// the wizard cannot go past it.
package net.fenbevo.verify.ui;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VerifyWizardPage20141031 extends WizardPage implements IVerifyListener {

    private static final int REQUIRED_FEATURES = 7;

    private String featureKey;

    private String name;

    private Label label = null;

    public VerifyWizardPage20141031(String name) {
        this(null, name);
    }

    /**
     * @param featureKey
     *            the key of the gated feature, or <code>null</code>
     */
    public VerifyWizardPage20141031(String featureKey, String name) {
        super("net.fenbevo.verify.wizardPage", name, null); //$NON-NLS-1$
        this.featureKey = featureKey;
        this.name = name;
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        label = new Label(parent, SWT.WRAP);
        label.setText("Verifying..."); //$NON-NLS-1$
        setControl(label);
        VerifyEngine20161018.verify20161018(featureKey, name, REQUIRED_FEATURES, this, 0);
    }

    /**
     * The page completes when the code has one of the required feature bits; the answer may come
     * on another thread.
     */
    public void notifyValidity(IValidity validity) {
        final boolean valid = (validity.getCode() & REQUIRED_FEATURES) != 0;
        label.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (label.isDisposed())
                    return;
                label.setText(valid ? "" : NLS.bind("{0} needs a licence.", name)); //$NON-NLS-1$ //$NON-NLS-2$
                setPageComplete(valid);
            }
        });
    }

}
