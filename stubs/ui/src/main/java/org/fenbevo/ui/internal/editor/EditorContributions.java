// Host stand-in: the registry of the mind-map editor's contributions (extension point
// org.fenbevo.ui.editorContributions): viewer services and items of the editor's tool bar.
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.tool.ITool;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.util.Logger;

/**
 * Each contribution names a class of its plug-in with a public constructor that takes the viewer
 * (viewerService) or the editor (toolBarItem), or none (dndClient, tool). A class that cannot be
 * made is logged and left out.
 */
public class EditorContributions {

    public static final String EXTENSION_POINT_ID = "org.fenbevo.ui.editorContributions"; //$NON-NLS-1$

    private EditorContributions() {
    }

    /**
     * Installs a new instance of each viewer service in the viewer, under the service's class.
     */
    public static void installViewerServices(GraphicalViewer viewer) {
        for (Object service : create("viewerService", IGraphicalViewer.class, viewer)) //$NON-NLS-1$
            viewer.installService(service.getClass(), service);
    }

    /**
     * Installs a new instance of each tool in the page's edit domain, under the tool's id.
     */
    public static void installTools(EditDomain domain) {
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_POINT_ID)) {
            if (!"tool".equals(element.getName())) //$NON-NLS-1$
                continue;
            try {
                domain.installTool(element.getAttribute("id"), //$NON-NLS-1$
                        (ITool) element.createExecutableExtension("class")); //$NON-NLS-1$
            } catch (CoreException e) {
                MindMapUIPlugin.getDefault().getLog().log(e.getStatus());
            }
        }
    }

    public static List<IContributionItem> createToolBarItems(IGraphicalEditor editor) {
        List<IContributionItem> items = new ArrayList<IContributionItem>();
        for (Object item : create("toolBarItem", IGraphicalEditor.class, editor)) //$NON-NLS-1$
            items.add((IContributionItem) item);
        return items;
    }

    private static List<MindMapDNDClientBase> dndClients = null;

    /**
     * The drag-and-drop clients (dndClient), each made once, on first use.
     */
    public static synchronized List<MindMapDNDClientBase> getDndClients() {
        if (dndClients == null) {
            dndClients = new ArrayList<MindMapDNDClientBase>();
            for (Object client : create("dndClient", null, null)) //$NON-NLS-1$
                dndClients.add((MindMapDNDClientBase) client);
        }
        return dndClients;
    }

    private static List<Object> create(String name, Class<?> argumentType, Object argument) {
        List<Object> list = new ArrayList<Object>();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_POINT_ID)) {
            if (!name.equals(element.getName()))
                continue;
            String className = element.getAttribute("class"); //$NON-NLS-1$
            try {
                list.add(Platform.getBundle(element.getContributor().getName())
                        .loadClass(className).getConstructor(argumentType == null
                                ? new Class<?>[0] : new Class<?>[] { argumentType })
                        .newInstance(argumentType == null ? new Object[0]
                                : new Object[] { argument }));
            } catch (Exception e) {
                Logger.log(e, "Cannot make " + className); //$NON-NLS-1$
            }
        }
        return list;
    }

}
