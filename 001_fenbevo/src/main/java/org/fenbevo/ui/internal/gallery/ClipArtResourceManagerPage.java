/*
 * Clip art page of the resource manager dialog. The constructor places a VerifyModelPage ahead of
 * it, registers for gallery changes and loads the gallery. Change callbacks refresh the viewer
 * later on the UI thread, and dispose unregisters. A button creates a new numbered user group
 * folder and starts renaming it. Rename and delete actions are published into the Eclipse context
 * under this page's id. Rename is enabled only for user groups; delete is also enabled for a local
 * item inside a user group.
 */
package org.fenbevo.ui.internal.gallery;

import java.io.File;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;
import net.fenbevo.verify.ui.internal.e4models.VerifyModelPage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryChangedListener;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryItem;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.internal.e4models.IContextRunnable;
import org.fenbevo.ui.internal.resourcemanager.ResourceManagerDialogPage;
import org.fenbevo.ui.internal.resourcemanager.ResourceManagerViewer;

public class ClipArtResourceManagerPage extends ResourceManagerDialogPage
        implements IGalleryChangedListener {

    /**
     * Placed just past IDialogConstants.INTERNAL_ID so it stays clear of the standard dialog
     * button ids.
     */
    private static final int addGroupButtonID = IDialogConstants.INTERNAL_ID + 1;
    /**
     * Set by createViewer and null until then, which is why the callbacks and context runnables
     * check it.
     */
    private ClipArtResourceManagerViewer viewer;

    public ClipArtResourceManagerPage() {
        // The feature key "ClipArtView" and 3 are handed to VerifyModelPage as they stand.
        addPreviousPage(new VerifyModelPage() {

            @Override
            protected String getFeatureKey() {
                return "ClipArtView"; //$NON-NLS-1$
            }

            @Override
            protected int getRequiredFeatures() {
                return 3;
            }
            
        });

        // Registering before load lets this page receive any change events fired during loading.
        GalleryCore.getInstance().addGalleryChangedlistener(this);
        GalleryCore.getInstance().load();
    }

    @Override
    public ResourceManagerViewer createViewer() {
        viewer = new ClipArtResourceManagerViewer();
        return viewer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        Button addGroupButton = createButton(parent, addGroupButtonID,
                Messages.ClipArtDialog_Button, false);
        addGroupButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The folder name is the localized user clip art label, a space and the next
                // number: with groups numbered 1 and 3, the new folder ends in 4.
                File dir = new File(
                        GalleryCore.getPath("gallery") + File.separator + Messages.GalleryView_UserClipArt_Text + ' ' + getNewGroupNo()); //$NON-NLS-1$
                FileUtils.ensureDirectory(dir);
                // The directory name doubles as the group name, so getNewGroupNo can later parse
                // the number back out.
                IGalleryGroup userGroup = new LocalGalleryGroup(dir, dir.getName());
                List<IGalleryGroup> userGroups = GalleryCore.getInstance()
                        .getUserGalleryGroups();

                // Order matters: the group must be in the list and the viewer refreshed before it
                // can be activated, revealed and put into rename mode.
                userGroups.add(userGroup);
                viewer.refresh();
                viewer.activateGroup(userGroup);
                viewer.reveal(userGroup);
                viewer.renameGalleryGroup();
                
                VerifyUI20141031.getUsageDataCollector().trackEvent("ClipArt", "AddClipArtGroup");      //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
    }

    @Override
    public void galleryGroupChanged() {
        // The refresh is posted to the UI thread with asyncExec. By the time it runs the control
        // may be disposed or never created, hence the checks.
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                if (viewer != null && viewer.getControl() != null
                        && !viewer.getControl().isDisposed())
                    viewer.refresh();
            }
        });
    }

    @Override
    public void galleryStatusChanged(int oldStatus, int newStatus) {
        // Handled like a group change: a deferred, guarded full refresh. The old and new status
        // values are not used.
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                if (viewer != null && viewer.getControl() != null
                        && !viewer.getControl().isDisposed())
                    viewer.refresh();
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unregisters so the GalleryCore instance no longer calls into this disposed page.
        GalleryCore.getInstance().removeGalleryChangedListener(this);
    }

    @Override
    protected String getContextMenuId() {
        return "org.fenbevo.ui.dialogPart.resourceManager.clipArt.popupMenu"; //$NON-NLS-1$
    }

    @Override
    public String getModelPageId() {
        return "org.fenbevo.ui.dialogPart.resourceManager.clipArt"; //$NON-NLS-1$
    }

    @Override
    public String getModelPageTitle() {
        return null;
    }

    /**
     * Returns one more than the highest trailing number among user groups named with the clip art
     * label. The catch skips names whose last word is not an integer: groups ending in 2, 5 and x
     * give 6, and no matching groups give 1.
     */
    private int getNewGroupNo() {
        List<IGalleryGroup> userGroups = GalleryCore.getInstance().getUserGalleryGroups();
        int no = 0;
        for (IGalleryGroup group : userGroups) {
            String groupName = group.getName();
            if (groupName.startsWith(Messages.GalleryView_UserClipArt_Text)) {
                try {
                    Integer toCompare = Integer.valueOf(groupName.substring(groupName.lastIndexOf(' ') + 1));
                    if (toCompare > no)
                        no = toCompare;
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return no + 1;
    }
    
    @Override
    protected void registerRunnable(IEclipseContext eclipseContext) {
        super.registerRunnable(eclipseContext);
        
        // The key is this page's id, a slash and the command id, so the runnable is bound to this
        // page.
        eclipseContext.set(getId() + "/" + "org.fenbevo.ui.modelPart.rename", //$NON-NLS-1$ //$NON-NLS-2$
                new IContextRunnable() {

                    public void run() {
                        viewer.renameGalleryGroup();
                    }

                    public boolean canExecute(IEclipseContext context,
                            String contextKey) {
                        // Rename is enabled only while the control is live and the viewer reports
                        // a user group.
                        if (viewer != null && viewer.getControl() != null
                                && !viewer.getControl().isDisposed())
                            return viewer.isUserGalleryGroup();
                        else
                            return false;
                    }
                });

        eclipseContext.set(getId() + "/" + "org.fenbevo.ui.modelPart.delete", //$NON-NLS-1$ //$NON-NLS-2$
                new IContextRunnable() {

                    public void run() {
                        // A user group is deleted as a whole. Otherwise each selected local item's
                        // file is deleted.
                        if (viewer != null && viewer.getControl() != null
                                && !viewer.getControl().isDisposed()
                                && viewer.isUserGalleryGroup()) {
                            viewer.deleteGalleryGroup();
                        } else {
                            ISelection selection = viewer.getSelection();
                            if (selection instanceof IStructuredSelection) {
                                for (Object element : ((IStructuredSelection) selection)
                                        .toList()) {
                                    if (element instanceof LocalGalleryItem) {
                                        LocalGalleryItem item = (LocalGalleryItem) element;
                                        // An item without a file has nothing to delete, so the
                                        // viewer is only refreshed.
                                        if (item.getFile() != null) {
                                            FileUtils.delete(item.getFile());
                                        } else {
                                            viewer.refresh();
                                        }
                                    }
                                }
                            }
                            // Fired after deleting files so gallery listeners, this page included,
                            // refresh.
                            GalleryCore.getInstance().fireGalleryChanged();
                        }
                    }

                    public boolean canExecute(IEclipseContext context,
                            String contextKey) {
                        if (viewer != null && viewer.getControl() != null
                                && !viewer.getControl().isDisposed()
                                && viewer.isUserGalleryGroup()) {
                            return true;
                        }
                        // Past the first check, a missing or disposed control disables delete.
                        if (viewer == null || viewer.getControl() == null
                                || viewer.getControl().isDisposed()) {
                            return false;
                        }
                        IStructuredSelection ss = viewer
                                .getStructuredSelection();
                        // Only the first selected element is checked. Delete is enabled when it is
                        // a local item whose parent is a user group, so items of other groups
                        // cannot be deleted here.
                        if (ss.getFirstElement() instanceof LocalGalleryItem) {
                            LocalGalleryItem item = (LocalGalleryItem) ss.getFirstElement();
                            return GalleryCore.getInstance()
                                    .getUserGalleryGroups().contains(item.getParent());
                        }
                        return false;
                    }
                });
    }
}
