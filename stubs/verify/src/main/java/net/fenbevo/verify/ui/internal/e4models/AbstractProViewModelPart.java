// Host stand-in: the base of the host's pro e4 parts (model parts behind the licence check).
package net.fenbevo.verify.ui.internal.e4models;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.IVerifyListener;
import net.fenbevo.verify.VerifyEngine20161018;
import net.fenbevo.verify.ui.VerifyUI20141031;
import net.fenbevo.verify.ui.internal.ProPartPages;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * An e4 part (a POJO made from the application model) that shows a "verifying" page until the
 * licence check answers, then its contents when a required feature is licensed, else an info page
 * for the unlicensed state. The contents are made at once, behind the other pages.
 */
public abstract class AbstractProViewModelPart implements IVerifyListener, IAdaptable {

    @Inject
    private IEclipseContext context;

    private ProPartPages pages = null;

    @PostConstruct
    public void createPartControl(Composite parent) {
        init();
        pages = new ProPartPages(parent, getFeatureKey(), getRequiredFeatures());
        doCreateProPartControl(pages.getContentsPage());
        pages.showVerifyPage();

        VerifyEngine20161018.addVerifyListener(this);
        VerifyEngine20161018.verify20161018(getFeatureKey(), null, getRequiredFeatures(), this, 0);
    }

    @Focus
    public void setFocus() {
        if (pages != null)
            pages.setFocus();
    }

    @PreDestroy
    public void destroy() {
        dispose();
    }

    /**
     * Runs first, before any control is made; the part's context is set by then.
     */
    protected void init() {
    }

    /**
     * Makes the part's contents in the parent.
     */
    protected abstract void doCreateProPartControl(Composite parent);

    /**
     * Runs when the part goes away.
     */
    protected void dispose() {
        VerifyEngine20161018.removeVerifyListener(this);
    }

    /**
     * The key under which the part asks the licence check, or <code>null</code>.
     */
    protected String getFeatureKey() {
        return null;
    }

    /**
     * The bits of the features of which one is needed.
     */
    protected int getRequiredFeatures() {
        return 7;
    }

    /**
     * The name under which showing the contents is counted in the usage data, or
     * <code>null</code>.
     */
    protected String getUserDataKey() {
        return null;
    }

    /**
     * Answers the workbench window that the part is in, from the part's context.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IWorkbenchWindow.class && context != null)
            return adapter.cast(context.get(IWorkbenchWindow.class));
        return null;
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
                if (valid) {
                    pages.showContentsPage();
                    if (getUserDataKey() != null)
                        VerifyUI20141031.getUsageDataCollector().trackView(getUserDataKey());
                } else {
                    pages.showInfoPage();
                }
            }
        });
    }

}
