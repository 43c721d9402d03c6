// Host stand-in: the base of the pages of the host's resource manager.
package org.fenbevo.ui.internal.resourcemanager;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.ui.internal.e4models.IModelPartContext;
import org.fenbevo.ui.internal.e4models.ModelPageContainer;

/**
 * A page of the resource manager: the subclass's viewer with its context menu (its selection is
 * the part's), and a button bar below it. The page puts its context runnables into the part's context and is disposed with its
 * control.
 */
public abstract class ResourceManagerDialogPage extends ModelPageContainer {

    public abstract ResourceManagerViewer createViewer();

    @Override
    protected Control createMainPage(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        ResourceManagerViewer viewer = createViewer();
        Control viewerControl = viewer.createControl(composite);
        viewerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ESelectionService selectionService = getAdapter(ESelectionService.class);
        viewer.getTreeViewer().addSelectionChangedListener(
                e -> selectionService.setSelection(e.getSelection()));
        if (getContextMenuId() != null)
            getAdapter(IModelPartContext.class).registerContextMenu(viewerControl,
                    getContextMenuId());
        Composite buttonBar = new Composite(composite, SWT.NONE);
        buttonBar.setLayout(new GridLayout(0, true));
        buttonBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        createButtonsForButtonBar(buttonBar);
        registerRunnable(getContext());
        composite.addDisposeListener(e -> dispose());
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        ((GridLayout) parent.getLayout()).numColumns++;
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.setData(Integer.valueOf(id));
        if (defaultButton)
            parent.getShell().setDefaultButton(button);
        return button;
    }

    /**
     * The id of the viewer's context menu, or null for none.
     */
    protected String getContextMenuId() {
        return null;
    }

    /**
     * Puts the page's context runnables into the part's context.
     */
    protected void registerRunnable(IEclipseContext eclipseContext) {
    }

    public String getId() {
        return getModelPageId();
    }

    public void dispose() {
    }

}
