// Host stand-in: the tab item of the host's UI.
package org.fenbevo.ui.tabfolder;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * One tab of an MTabFolder; the first item made is selected.
 */
public class MTabItem {

    private final CTabItem item;

    public MTabItem(MTabFolder parent, int style) {
        item = new CTabItem(parent.getFolder(), 0);
        parent.items.add(this);
        item.addDisposeListener(e -> parent.items.remove(this));
        if (parent.getFolder().getSelection() == null)
            parent.getFolder().setSelection(item);
    }

    CTabItem getItem() {
        return item;
    }

    public void setText(String text) {
        item.setText(text);
    }

    public void setImage(Image image) {
        item.setImage(image);
    }

    public void setControl(Control control) {
        item.setControl(control);
    }

    public void setData(Object data) {
        item.setData(data);
    }

    public void setData(String key, Object data) {
        item.setData(key, data);
    }

    public void addDisposeListener(DisposeListener listener) {
        item.addDisposeListener(listener);
    }

    public boolean isDisposed() {
        return item.isDisposed();
    }

}
