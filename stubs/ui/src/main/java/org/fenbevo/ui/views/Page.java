// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The base of pages: the subclass makes the control once.
 */
public abstract class Page implements IPage {

    private Control control;

    public void createControl(Composite parent) {
        control = doCreateControl(parent);
    }

    protected abstract Control doCreateControl(Composite parent);

    public Control getControl() {
        return control;
    }

    public void setFocus() {
        setFocus(control);
    }

    protected boolean setFocus(Control control) {
        return control != null && !control.isDisposed() && control.setFocus();
    }

    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

    public void update() {
    }

    public void update(Object[] elements) {
    }

    public void refresh() {
    }

    public void dispose() {
        if (control != null && !control.isDisposed())
            control.dispose();
        control = null;
    }

}
