// Host stand-in: the tab folder of the host's UI.
package org.fenbevo.ui.tabfolder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

/**
 * Tabs over a body: the controls of the items are made in the body, and the selected item's
 * control is shown.
 */
public class MTabFolder {

    private final CTabFolder folder;

    final List<MTabItem> items = new ArrayList<MTabItem>();

    public MTabFolder(Composite parent, int style) {
        folder = new CTabFolder(parent, style | SWT.FLAT);
    }

    CTabFolder getFolder() {
        return folder;
    }

    /**
     * The composite in which the items' controls are made.
     */
    public Composite getBody() {
        return folder;
    }

    /**
     * @return the item at the index, or null when there is none
     */
    public MTabItem getItem(int index) {
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    public void setSelection(MTabItem item) {
        folder.setSelection(item.getItem());
    }

    public boolean isDisposed() {
        return folder.isDisposed();
    }

}
