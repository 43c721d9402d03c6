/*
 * Fills a tree with the gallery's groups at the top and their items below, and renames or deletes
 * a selected group only when it is one of GalleryCore's user groups. The content provider ignores
 * its input and reads the groups from GalleryCore on each refresh, so a refresh is what shows
 * renamed or new groups. Rename and delete change the folders through GalleryCore, which then
 * tells its listeners.
 */
package org.fenbevo.ui.internal.gallery;

import java.net.URL;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.core.internal.gallery.LocalGalleryItem;
import org.fenbevo.ui.internal.resourcemanager.ResourceManagerViewer;

/**
 * Shows every clip art group of the gallery with its items, and renames and deletes the user's
 * groups.
 */
public class ClipArtResourceManagerViewer extends ResourceManagerViewer {

    @Override
    protected void configureViewer(TreeViewer viewer) {
        // Images made by the label provider belong to this manager, which is tied to the tree
        // control and frees them when the control is disposed.
        final LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), viewer.getControl());
        viewer.setContentProvider(new ITreeContentProvider() {

            public Object[] getElements(Object inputElement) {
                return GalleryCore.getInstance().getGalleryGroups().toArray();
            }

            public Object[] getChildren(Object parentElement) {
                return parentElement instanceof IGalleryGroup ? ((IGalleryGroup) parentElement)
                        .getItems().toArray() : new Object[0];
            }

            public Object getParent(Object element) {
                return element instanceof IGalleryItem ? ((IGalleryItem) element)
                        .getParent() : null;
            }

            // Every group reports children, even an empty one, so the tree asks getChildren for it
            // when it is expanded.
            public boolean hasChildren(Object element) {
                return element instanceof IGalleryGroup;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {

            public String getText(Object element) {
                if (element instanceof IGalleryGroup)
                    return ((IGalleryGroup) element).getName();
                // Only local items have a file name; other items fall back to the default text of
                // LabelProvider.
                if (element instanceof LocalGalleryItem)
                    return ((LocalGalleryItem) element).getFile().getName();
                return super.getText(element);
            }

            public Image getImage(Object element) {
                // Items with no file yet, such as downloads still pending, get no image.
                URL url = element instanceof IGalleryItem ? ((IGalleryItem) element)
                        .getURL() : null;
                return url == null ? null : resources.createImage(ImageDescriptor
                        .createFromURL(url));
            }
        });
        // The input only marks that the tree has content; getElements ignores it.
        viewer.setInput(GalleryCore.getInstance());
    }

    public void activateGroup(IGalleryGroup group) {
        // Selecting with reveal scrolls the group into view before it is expanded.
        getTreeViewer().setSelection(new StructuredSelection(group), true);
        getTreeViewer().setExpandedState(group, true);
    }

    /**
     * True when the first selected element is one of the user's groups.
     */
    public boolean isUserGalleryGroup() {
        // Asking for the user groups loads the gallery first when it is not loaded yet.
        return GalleryCore.getInstance().getUserGalleryGroups()
                .contains(getStructuredSelection().getFirstElement());
    }

    /**
     * Asks for a new name of the selected user group and renames its folder.
     */
    public void renameGalleryGroup() {
        if (!isUserGalleryGroup())
            return;
        IGalleryGroup group = (IGalleryGroup) getStructuredSelection()
                .getFirstElement();
        InputDialog dialog = new InputDialog(getControl().getShell(),
                Messages.GalleryView_UserClipArt_Text, null, group.getName(),
                new IInputValidator() {
                    public String isValid(String newText) {
                        // A non-null message marks the text invalid, so a blank or spaces-only
                        // name keeps OK disabled.
                        return newText.trim().length() == 0 ? "" : null; //$NON-NLS-1$
                    }
                });
        if (dialog.open() != Window.OK)
            return;
        // GalleryCore hands back the old group when the name is taken or the rename fails, so
        // after the refresh the group, renamed or not, is selected again.
        IGalleryGroup renamed = GalleryCore.getInstance().renameUserGroup(group,
                dialog.getValue().trim());
        refresh();
        activateGroup(renamed);
    }

    /**
     * Deletes the selected user group with its folder.
     */
    public void deleteGalleryGroup() {
        if (isUserGalleryGroup())
            GalleryCore.getInstance().deleteUserGroup(
                    (IGalleryGroup) getStructuredSelection().getFirstElement());
    }

}
