package org.fenbevo.ui.internal.xmindresource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A tab of the resource export wizard: a viewer of one kind of resource with a "select all" check
 * below it. The subclass makes the viewer and reports what is selected.
 */
public abstract class FenbeVoResourcePage extends DialogPage {

    private Button selectAllCheck;

    private List<Object> allItems = Collections.emptyList();

    protected abstract void createViewer(Composite parent);

    protected Composite createViewerContainer(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return container;
    }

    /**
     * Says that there is nothing of this kind to export.
     */
    protected void createEmptyViewer(Composite parent, String title, String message) {
        Composite container = createViewerContainer(parent);
        container.setLayout(new GridLayout());
        new Label(container, SWT.NONE).setText(title);
        new Label(container, SWT.WRAP).setText(message);
    }

    protected void createSelectAllCheck(Composite parent) {
        selectAllCheck = new Button(parent, SWT.CHECK);
        selectAllCheck.setText(Messages.FenbeVoResourcePage_SelectAll);
        selectAllCheck.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                selectAllItems(selectAllCheck.getSelection());
            }
        });
    }

    /**
     * Everything that the viewer shows, to tell whether all of it is selected.
     */
    protected void setAllItems(List<Object> allItems) {
        this.allItems = allItems;
    }

    /**
     * Checks "select all" when everything is selected, else clears it.
     */
    protected void checkAllSelectCheck() {
        if (selectAllCheck != null && !selectAllCheck.isDisposed())
            selectAllCheck.setSelection(!allItems.isEmpty()
                    && getSelectedResources().size() == allItems.size());
    }

    public abstract List<Object> getSelectedResources();

    protected abstract void selectAllItems(boolean selected);

    /**
     * The selected resources, each with its image.
     */
    public abstract Map<Object, Image> getSelectedMap();

}
