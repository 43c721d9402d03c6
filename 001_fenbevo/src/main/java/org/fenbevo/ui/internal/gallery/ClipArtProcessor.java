/*
 * Finds the part descriptor with id "org.fenbevo.ui.modelPart.image" in the application model and
 * puts the clip art page URI at the front of its comma-separated page list in persisted state. It
 * also attaches a new view menu tagged with the clip art page id. If no such descriptor exists,
 * nothing changes.
 */
package org.fenbevo.ui.internal.gallery;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ClipArtProcessor {

    private static final String MENU_ID = "org.fenbevo.ui.modelPart.image.menus.clipArt"; //$NON-NLS-1$
    /**
     * bundleclass URI of the clip art page class, stored in the descriptor's page list.
     */
    private static final String CONTRIBUTION_URI = "bundleclass://org.fenbevo.ui.gallery/org.fenbevo.ui.internal.gallery.ClipArtModelPage"; //$NON-NLS-1$

    @SuppressWarnings("unchecked")
    @Execute
    public void execute(MApplication application, EModelService modelService) {
        MPartDescriptor partDescriptor = null;
        
        for (MPartDescriptor mp : application.getDescriptors()) {
            if ("org.fenbevo.ui.modelPart.image".equals(mp.getElementId())) { //$NON-NLS-1$
                partDescriptor = mp;
                break;
            }
        }
        if (partDescriptor == null)
            return;

        Map<String, String> persistedState = partDescriptor.getPersistedState(); 
        String lastUris = persistedState.get("modelPart.pages.contributionUri"); //$NON-NLS-1$
        // Prepends rather than replaces, so pages registered earlier are kept: a stored "a,b"
        // becomes CONTRIBUTION_URI,a,b, while null or empty stores CONTRIBUTION_URI alone.
        String newUris = (lastUris != null && !lastUris.equals("")) //$NON-NLS-1$
                ? CONTRIBUTION_URI + "," + lastUris //$NON-NLS-1$
                : CONTRIBUTION_URI;
        persistedState.put("modelPart.pages.contributionUri", newUris); //$NON-NLS-1$

        MMenu menuModel = modelService.createModelElement(MMenu.class);
        menuModel.setElementId(MENU_ID);
        // The tags mark the menu as a view menu and tie it to the clip art page id.
        menuModel.getTags().add("ViewMenu"); //$NON-NLS-1$
        menuModel.getTags().add("org.fenbevo.ui.modelPart.image.pages.clipArt"); //$NON-NLS-1$
        partDescriptor.getMenus().add(menuModel);

    }
}
