// Host stand-in: the host's themes view (id org.fenbevo.ui.ThemesView): the system and user themes.
package org.fenbevo.ui.internal.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.internal.ResourceManager;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Lists the themes of the system and user theme sheets; its selection is the site's, and its
 * context menu takes contributions. It shows the sheets anew after each save of a user sheet.
 */
public class ThemesView extends ViewPart {

    private ThemesViewer viewer;

    private final Runnable refresher = new Runnable() {
        public void run() {
            if (viewer != null && !viewer.getControl().isDisposed())
                viewer.setInput(getStyles());
        }
    };

    @Override
    public void createPartControl(Composite parent) {
        viewer = new ThemesViewer(parent);
        refresher.run();
        getSite().setSelectionProvider(viewer);
        MenuManager menu = new MenuManager();
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        getSite().registerContextMenu(menu, viewer);
        ((ResourceManager) MindMapUI.getResourceManager()).addSaveListener(refresher);
    }

    /**
     * @return the styles to show
     */
    protected List<IStyle> getStyles() {
        IResourceManager resources = MindMapUI.getResourceManager();
        return collect("theme", resources.getSystemThemeSheet(), //$NON-NLS-1$
                resources.getUserThemeSheet());
    }

    /**
     * @return the styles of the type (of any type for <code>null</code>) in the sheets
     */
    public static List<IStyle> collect(String type, IStyleSheet... sheets) {
        List<IStyle> styles = new ArrayList<IStyle>();
        for (IStyleSheet sheet : sheets) {
            for (IStyle style : sheet.getAllStyles()) {
                if (type == null || type.equals(style.getType()))
                    styles.add(style);
            }
        }
        return styles;
    }

    public ThemesViewer getViewer() {
        return viewer;
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        ((ResourceManager) MindMapUI.getResourceManager()).removeSaveListener(refresher);
        super.dispose();
    }

}
