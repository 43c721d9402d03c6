/*
 * Hosts the cloud folder view in a PageStack that switches between a grid page and a list page,
 * chosen by the persisted view-mode state. Both child pages are built in the constructor, but each
 * one creates its control inside the stack composite only when update or refresh first needs it.
 * After each update, the dashboard context's selection provider is set to whatever the visible
 * page adapts to ISelectionProvider. getAdapter forwards to the current page, so callers reach the
 * page's focused viewer.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.views.IPage;
import org.fenbevo.ui.views.Page;
import org.fenbevo.ui.views.PageStack;

public class CloudMapFolderPage extends Page {

    /**
     * Assigned in createContent; update, refresh and getAdapter dereference it, so doCreateControl
     * must have run before they are called.
     */
    private PageStack pageStack;

    private CloudMapFolderGridPage gridViewPage;

    private CloudMapFolderListPage listViewPage;

    private IDashboardContext context;

    public CloudMapFolderPage(IDashboardContext context,
            SeawindLibrary library) {
        super();
        this.context = context;
        this.gridViewPage = new CloudMapFolderGridPage(context, library);
        this.listViewPage = new CloudMapFolderListPage(context, library);
    }

    @Override
    public Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        createContent(composite);
        return composite;
    }

    private void createContent(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().numColumns(1).applyTo(composite);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);

        PageStack stack = new PageStack();
        stack.createControl(composite);
        stack.getControl().setBackground(composite.getBackground());
        stack.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        this.pageStack = stack;
        // Shows the initial page as soon as the stack exists, so the persisted view mode is
        // applied before the control is returned.
        updatePage();
    }

    public void updatePage() {
        update(null);
    }

    /**
     * Any persisted value other than "listViewMode", including null, selects the grid page. The
     * chosen page's control is created on first use or recreated after disposal. The page is then
     * updated with elements, where null means a full reload, and brought to the top of the stack.
     */
    public void update(Object[] elements) {
        String viewMode = context.getPersistedState(
                "org.fenbevo.ui.part.dashboard.cloudPage.viewMode"); //$NON-NLS-1$
        if ("listViewMode".equals(viewMode)) { //$NON-NLS-1$
            //list view mode
            if ((null != listViewPage && null == listViewPage.getControl())
                    || listViewPage.getControl().isDisposed())
                listViewPage.createControl(pageStack.getStackComposite());
            listViewPage.update(elements);
            pageStack.showPage(listViewPage);
        } else {
            //grid view mode
            if ((null != gridViewPage && null == gridViewPage.getControl())
                    || gridViewPage.getControl().isDisposed())
                gridViewPage.createControl(pageStack.getStackComposite());
            gridViewPage.update(elements);
            pageStack.showPage(gridViewPage);
        }
        // Registers the selection provider again after every switch, because the visible page and
        // its focused viewer may have changed.
        context.setSelectionProvider(getAdapter(ISelectionProvider.class));
    }

    /**
     * Refreshes only the page on top of the stack, creating its control first if it has none. A
     * current page of any other type, or no page, is ignored.
     */
    public void refresh() {
        IPage page = pageStack.getCurrentPage();
        if (page instanceof CloudMapFolderListPage) {
            CloudMapFolderListPage listPage = (CloudMapFolderListPage) page;
            if (null != listPage && page.getControl() == null)
                listPage.createControl(pageStack.getStackComposite());
            listPage.refresh();
        } else if (page instanceof CloudMapFolderGridPage) {
            CloudMapFolderGridPage gridPage = (CloudMapFolderGridPage) page;
            if (null != gridPage && page.getControl() == null)
                gridPage.createControl(pageStack.getStackComposite());
            gridPage.refresh();
        }
    }

    /**
     * Delegates to the visible page, falling back to Page's own adapter when no page is shown or
     * the page returns null.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        IPage page = pageStack.getCurrentPage();
        if (page != null) {
            T obj = (T) page.getAdapter(adapter);
            if (obj != null) {
                return obj;
            }
        }
        return super.getAdapter(adapter);
    }

}
