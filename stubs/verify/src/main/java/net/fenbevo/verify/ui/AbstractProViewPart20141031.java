// Host stand-in: the base of the host's pro views (3.x views behind the licence check).
package net.fenbevo.verify.ui;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;
import net.fenbevo.verify.ui.internal.ProPartPages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view that shows a "verifying" page until the licence check answers, then its contents when a
 * required feature is licensed, else an info page for the unlicensed state. The contents are made
 * at once, behind the other pages.
 */
public abstract class AbstractProViewPart20141031 extends ViewPart implements IVerifyListener {

    private ProPartPages pages = null;

    @Override
    public void createPartControl(Composite parent) {
        pages = new ProPartPages(parent, getFeatureKey(), getRequiredFeatures());
        doCreatePartControl(pages.getContentsPage());
        pages.showVerifyPage();

        VerifyEngine20161018.addVerifyListener(this);
        VerifyEngine20161018.verify20161018(getFeatureKey(), null, getRequiredFeatures(), this, 0);
    }

    /**
     * The bits of the features of which one is needed.
     */
    protected int getRequiredFeatures() {
        return 7;
    }

    /**
     * The key under which the view asks the licence check, or <code>null</code>.
     */
    protected String getFeatureKey() {
        return null;
    }

    /**
     * Makes the view's contents in the parent.
     */
    protected abstract void doCreatePartControl(Composite parent);

    /**
     * Gives the focus to the contents; called only while they are shown.
     */
    protected void doSetFocus() {
    }

    @Override
    public void setFocus() {
        if (pages == null)
            return;
        if (pages.isContentsPageShown())
            doSetFocus();
        else
            pages.setFocus();
    }

    /**
     * Shows the contents when the code has one of the required feature bits, else the info page.
     * The switch runs in the display thread, as the answer may come on another thread.
     */
    public void notifyValidity(IValidity validity) {
        if (pages == null || pages.getContainer().isDisposed())
            return;
        final boolean valid = (validity.getCode() & getRequiredFeatures()) != 0;
        pages.getContainer().getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (valid)
                    pages.showContentsPage();
                else
                    pages.showInfoPage();
            }
        });
    }

    @Override
    public void dispose() {
        VerifyEngine20161018.removeVerifyListener(this);
        super.dispose();
    }

}
