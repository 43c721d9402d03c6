// Host stand-in: the static entry of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.fenbevo.gef.part.EditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.ui.internal.EditPolicyManager;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.ResourceManager;
import org.fenbevo.ui.internal.editor.MindMapEditorInputFactory;

public class MindMapUI {

    /**
     * The layer over the feedback of the editor's viewers, for what a tool shows on top of all.
     */
    public static final String LAYER_SKYLIGHT = "skylight layer"; //$NON-NLS-1$

    private static IResourceManager resourceManager = null;

    private static IMindMapImages images = null;

    private static EditPolicyManager editPolicyManager = null;

    private static MindMapEditorInputFactory editorInputFactory = null;

    private MindMapUI() {
    }

    public static synchronized MindMapEditorInputFactory getEditorInputFactory() {
        if (editorInputFactory == null)
            editorInputFactory = new MindMapEditorInputFactory();
        return editorInputFactory;
    }

    public static synchronized IResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }
        return resourceManager;
    }

    /**
     * The images in the folder icons of the host's mind-map UI plug-in; wizard banners in
     * icons/wizban.
     */
    /**
     * Makes the parts of an outline tree (MindMapTreeViewer): one plain part on each model element.
     */
    public static IPartFactory getMindMapTreePartFactory() {
        return new IPartFactory() {
            public IPart createPart(IPart context, Object model) {
                EditPart part = new EditPart() {
                };
                part.setModel(model);
                part.setParent(context);
                return part;
            }
        };
    }

    public static synchronized IMindMapImages getImages() {
        if (images == null) {
            images = new IMindMapImages() {
                public ImageDescriptor getWizBan(String name) {
                    return AbstractUIPlugin.imageDescriptorFromPlugin(MindMapUIPlugin.PLUGIN_ID,
                            "icons/wizban/" + name); //$NON-NLS-1$
                }

                public ImageDescriptor get(String name, boolean enabled) {
                    return AbstractUIPlugin.imageDescriptorFromPlugin(MindMapUIPlugin.PLUGIN_ID,
                            (enabled ? "icons/e/" : "icons/d/") + name); //$NON-NLS-1$ //$NON-NLS-2$
                }
            };
        }
        return images;
    }

    public static synchronized EditPolicyManager getEditPolicyManager() {
        if (editPolicyManager == null)
            editPolicyManager = new EditPolicyManager();
        return editPolicyManager;
    }

}
