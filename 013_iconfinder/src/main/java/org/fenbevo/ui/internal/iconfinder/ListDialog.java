package org.fenbevo.ui.internal.iconfinder;

import java.util.List;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A popup list below a control: one link per element, which the subclass labels and hooks. It
 * closes when it loses the focus.
 */
public abstract class ListDialog<T> extends PopupDialog {

    private final List<T> elements;

    public ListDialog(Shell parent, List<T> elements) {
        super(parent, SWT.NO_TRIM, true, false, false, false, false, null, null);
        this.elements = elements;
    }

    protected abstract void configItem(Hyperlink item, T element);

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        for (T element : elements) {
            Hyperlink item = new Hyperlink(composite, SWT.NONE);
            item.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            configItem(item, element);
        }
        getShell().addListener(SWT.Deactivate, new Listener() {
            public void handleEvent(Event event) {
                close();
            }
        });
        return composite;
    }

    /**
     * Opens the list just below the bounds, in display coordinates.
     */
    public int open(Rectangle bounds) {
        create();
        getShell().setLocation(bounds.x, bounds.y + bounds.height);
        return open();
    }

}
