// Host stand-in: the host's tool bar item that opens a popover below itself.
package org.fenbevo.ui.internal.popover;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * A tool bar item (a &lt;control&gt; of a tool bar contribution, its text given after the class
 * name as in "class:Text") that opens a popover below itself; the popover closes when it loses
 * the focus.
 */
public abstract class PopoverMenuToolItem extends WorkbenchWindowControlContribution
        implements IExecutableExtension {

    private String text = ""; //$NON-NLS-1$

    private Shell popover = null;

    public void setInitializationData(IConfigurationElement config, String propertyName,
            Object data) {
        if (data instanceof String)
            text = (String) data;
    }

    @Override
    protected Control createControl(Composite parent) {
        final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        final ToolItem item = new ToolItem(toolBar, SWT.DROP_DOWN);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            Rectangle bounds = item.getBounds();
            Point location = toolBar.toDisplay(bounds.x, bounds.y);
            showExtensionControl(new Rectangle(location.x, location.y, bounds.width,
                    bounds.height));
        });
        return toolBar;
    }

    /**
     * Opens the popover below the item's bounds, in display coordinates.
     */
    protected void showExtensionControl(Rectangle itemBoundsToDisplay) {
        if (popover != null && !popover.isDisposed())
            popover.dispose();
        popover = new Shell(getWorkbenchWindow().getShell(), SWT.NO_TRIM | SWT.ON_TOP);
        popover.setLayout(new FillLayout());
        createContents(popover);
        popover.pack();
        popover.setLocation(itemBoundsToDisplay.x, itemBoundsToDisplay.y
                + itemBoundsToDisplay.height);
        final Shell shell = popover;
        shell.addListener(SWT.Deactivate, e -> shell.getDisplay().asyncExec(() -> {
            if (!shell.isDisposed())
                shell.dispose();
        }));
        shell.open();
    }

    /**
     * The popover's contents: a white composite with a GridLayout, to be filled by subclasses.
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        composite.setLayout(new GridLayout());
        return composite;
    }

}
