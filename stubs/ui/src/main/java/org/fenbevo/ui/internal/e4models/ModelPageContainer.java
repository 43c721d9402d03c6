// Host stand-in: the base of the pages of the host's model parts.
package org.fenbevo.ui.internal.e4models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.fenbevo.verify.ui.internal.e4models.VerifyModelPage;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page of a model part (ModelPagePart), made with the part's context injected. The previous
 * pages (licence pages) are shown first, each until it is complete; the main page is made once
 * all of them are.
 */
public abstract class ModelPageContainer implements IAdaptable {

    @Inject
    private IEclipseContext context;

    private final List<VerifyModelPage> previousPages = new ArrayList<VerifyModelPage>();

    private final Map<VerifyModelPage, Control> previousPageControls = new HashMap<VerifyModelPage, Control>();

    private Composite container = null;

    private Control mainPage = null;

    public void addPreviousPage(VerifyModelPage page) {
        previousPages.add(page);
    }

    public abstract String getModelPageId();

    /**
     * The title of the page's tab, or null.
     */
    public abstract String getModelPageTitle();

    protected abstract Control createMainPage(Composite parent);

    /**
     * The context of the part that shows the page.
     */
    protected IEclipseContext getContext() {
        return context;
    }

    public Control createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new StackLayout());
        showNextPage();
        return container;
    }

    private void showNextPage() {
        if (container.isDisposed())
            return;
        Control top = null;
        for (VerifyModelPage page : previousPages) {
            if (!page.isPageComplete()) {
                top = previousPageControls.get(page);
                if (top == null) {
                    top = page.createControl(container, this::showNextPage);
                    previousPageControls.put(page, top);
                }
                break;
            }
        }
        if (top == null) {
            if (mainPage == null)
                mainPage = createMainPage(container);
            top = mainPage;
        }
        ((StackLayout) container.getLayout()).topControl = top;
        container.layout();
    }

    public void setFocus() {
        if (container != null && !container.isDisposed())
            container.setFocus();
    }

    /**
     * What the part's context holds for the type, e.g. the IWorkbenchWindow.
     */
    public <T> T getAdapter(Class<T> adapter) {
        return context == null ? null : context.get(adapter);
    }

}
