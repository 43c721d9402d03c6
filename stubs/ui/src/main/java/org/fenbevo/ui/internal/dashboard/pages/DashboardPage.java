// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.dashboard.pages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page of the dashboard (extension point org.fenbevo.ui.dashboardPages).
 */
public abstract class DashboardPage {

    private IDashboardContext context;

    private Control control;

    public abstract void createControl(Composite parent);

    public void setContext(IDashboardContext context) {
        this.context = context;
    }

    public IDashboardContext getContext() {
        return context;
    }

    protected void setControl(Control control) {
        this.control = control;
    }

    public Control getControl() {
        return control;
    }

    public void setFocus() {
        if (control != null && !control.isDisposed())
            control.setFocus();
    }

    public void dispose() {
        if (control != null && !control.isDisposed())
            control.dispose();
    }

    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

}
