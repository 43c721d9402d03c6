// Host stand-in: the licence page put in front of the host's pro model pages.
package net.fenbevo.verify.ui.internal.e4models;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;
import net.fenbevo.verify.ui.internal.ProPartPages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page that shows "verifying" until the licence check answers, then completes when a required
 * feature is licensed, so that the model page behind it is shown, or else shows the info page for
 * the unlicensed state.
 */
public abstract class VerifyModelPage implements IVerifyListener {

    private ProPartPages pages = null;

    private boolean pageComplete = false;

    private Runnable onComplete = null;

    protected abstract String getFeatureKey();

    protected abstract int getRequiredFeatures();

    public boolean isPageComplete() {
        return pageComplete;
    }

    protected void setPageComplete(boolean pageComplete) {
        this.pageComplete = pageComplete;
        if (pageComplete && onComplete != null)
            onComplete.run();
    }

    /**
     * Makes the page and asks the licence check.
     * 
     * @param onComplete
     *            runs in the display thread once the page is complete
     */
    public Control createControl(Composite parent, Runnable onComplete) {
        this.onComplete = onComplete;
        pages = new ProPartPages(parent, getFeatureKey(), getRequiredFeatures());
        pages.showVerifyPage();
        VerifyEngine20161018.addVerifyListener(this);
        pages.getContainer().addDisposeListener(
                e -> VerifyEngine20161018.removeVerifyListener(this));
        VerifyEngine20161018.verify20161018(getFeatureKey(), null, getRequiredFeatures(), this,
                0);
        return pages.getContainer();
    }

    /**
     * The switch runs in the display thread, as the answer may come on another thread.
     */
    public void notifyValidity(IValidity validity) {
        if (pages == null || pages.getContainer().isDisposed())
            return;
        final boolean valid = (validity.getCode() & getRequiredFeatures()) != 0;
        pages.getContainer().getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!valid)
                    pages.showInfoPage();
                setPageComplete(valid);
            }
        });
    }

}
