// Host stand-in: the host's model part with pages, e.g. the image part and the resource manager.
package org.fenbevo.ui.internal.e4models;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.menus.IMenuService;
import org.fenbevo.ui.util.Logger;

/**
 * An e4 part whose pages (ModelPageContainers) are named by the part's persisted state
 * "modelPart.pages.contributionUri": bundleclass URIs separated by commas, one tab each. A page
 * that cannot be made is logged and left out.
 */
public class ModelPagePart implements IModelPartContext {

    public static final String PAGES_KEY = "modelPart.pages.contributionUri"; //$NON-NLS-1$

    @Inject
    private MPart part;

    @Inject
    private IEclipseContext context;

    private CTabFolder folder;

    private final List<ModelPageContainer> pages = new ArrayList<ModelPageContainer>();

    @PostConstruct
    public void createControl(Composite parent) {
        context.set(IModelPartContext.class, this);
        folder = new CTabFolder(parent, SWT.BOTTOM | SWT.FLAT);
        String uris = part.getPersistedState().get(PAGES_KEY);
        if (uris != null) {
            for (String uri : uris.split(",")) { //$NON-NLS-1$
                if (!uri.trim().isEmpty())
                    addPage(uri.trim());
            }
        }
        if (folder.getItemCount() > 0)
            folder.setSelection(0);
    }

    private void addPage(String uri) {
        String[] segments = uri.substring("bundleclass://".length()).split("/"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            Class<?> pageClass = Platform.getBundle(segments[0]).loadClass(segments[1]);
            ModelPageContainer page = (ModelPageContainer) ContextInjectionFactory.make(
                    pageClass, context);
            String title = page.getModelPageTitle();
            String id = page.getModelPageId();
            CTabItem item = new CTabItem(folder, SWT.NONE);
            item.setText(title != null ? title : id.substring(id.lastIndexOf('.') + 1));
            item.setData(page);
            item.setControl(page.createControl(folder));
            pages.add(page);
        } catch (Exception e) {
            Logger.log(e, "Cannot make the model page " + uri); //$NON-NLS-1$
        }
    }

    public List<ModelPageContainer> getPages() {
        return pages;
    }

    /**
     * Brings the page of the id to the front.
     */
    public void showPage(String pageId) {
        for (CTabItem item : folder.getItems()) {
            if (((ModelPageContainer) item.getData()).getModelPageId().equals(pageId))
                folder.setSelection(item);
        }
    }

    /**
     * Brings the page of the id to the front of the part when it is a ModelPagePart and the id is
     * not null.
     */
    public static void showPage(MPart part, String pageId) {
        if (pageId != null && part.getObject() instanceof ModelPagePart)
            ((ModelPagePart) part.getObject()).showPage(pageId);
    }

    /**
     * The page in front, or null.
     */
    public ModelPageContainer getActivePage() {
        CTabItem item = folder.getSelection();
        return item == null ? null : (ModelPageContainer) item.getData();
    }

    @Focus
    public void setFocus() {
        ModelPageContainer page = getActivePage();
        if (page != null)
            page.setFocus();
        else
            folder.setFocus();
    }

    public void registerContextMenu(Control control, String menuId) {
        IMenuService menuService = context.get(IWorkbenchWindow.class).getService(
                IMenuService.class);
        MenuManager menuManager = new MenuManager(null, menuId);
        menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuService.populateContributionManager(menuManager, "popup:" + menuId); //$NON-NLS-1$
        control.setMenu(menuManager.createContextMenu(control));
        control.addDisposeListener(e -> {
            menuService.releaseContributions(menuManager);
            menuManager.dispose();
        });
    }

}
