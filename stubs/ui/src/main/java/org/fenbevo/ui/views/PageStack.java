// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Pages on top of one another; one is shown at a time.
 */
public class PageStack {

    private Composite composite;

    private final StackLayout layout = new StackLayout();

    private IPage currentPage;

    public void createControl(Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);
    }

    public Control getControl() {
        return composite;
    }

    /**
     * @return the composite the pages are made in
     */
    public Composite getStackComposite() {
        return composite;
    }

    public void showPage(IPage page) {
        if (page.getControl() == null)
            page.createControl(composite);
        currentPage = page;
        layout.topControl = page.getControl();
        composite.layout(true);
    }

    public IPage getCurrentPage() {
        return currentPage;
    }

    public void setFocus() {
        if (currentPage != null)
            currentPage.setFocus();
    }

}
