/*
 * Shows every item of every gallery group as one flat, wrapped grid in a GalleryViewer; opening
 * items inserts them into the map and dragging uses the popover's drag source. The page registers
 * with the GalleryCore singleton once its control is built and unregisters when that control is
 * disposed, and each change of the groups rebuilds the viewer's input on the UI thread. A licence
 * page comes before the main page.
 */
package org.fenbevo.ui.internal.gallery;

import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.internal.e4models.VerifyModelPage;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryChangedListener;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.e4models.ModelPageContainer;

/**
 * The clip art page of the image model part: every item of the gallery, inserted into the map when
 * opened and dragged out as files, as in the clip art popover.
 */
public class ClipArtModelPage extends ModelPageContainer implements
        IGalleryChangedListener {

    public static final String PAGE_ID = "org.fenbevo.ui.modelPart.image.pages.clipArt"; //$NON-NLS-1$

    private GalleryViewer viewer;

    public ClipArtModelPage() {
        // The licence page of the clip art view, as the resource manager's clip art page has.
        addPreviousPage(new VerifyModelPage() {
            protected String getFeatureKey() {
                return "ClipArtView"; //$NON-NLS-1$
            }

            protected int getRequiredFeatures() {
                return 3;
            }
        });
    }

    public String getModelPageId() {
        return PAGE_ID;
    }

    public String getModelPageTitle() {
        return Messages.ClipArtPopover_ClipArt_name;
    }

    @Override
    protected Control createMainPage(Composite parent) {
        viewer = new GalleryViewer();
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", new GallerySelectTool()); //$NON-NLS-1$
        viewer.setEditDomain(editDomain);
        Properties properties = viewer.getProperties();
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.hideTitle", Boolean.TRUE); //$NON-NLS-1$
        properties.set("constrained", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.frameContentSize", new Dimension(46, 46)); //$NON-NLS-1$
        Control control = viewer.createControl(parent);
        viewer.setLabelProvider(new ClipArtPopoverMenuToolItem.GalleryLabelProvider());
        // The input is a list built once; when the gallery changes it is replaced, not updated.
        viewer.setInput(getItems());
        ClipArtPopoverMenuToolItem.createDragSource(viewer);
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                ClipArtPopoverMenuToolItem.insertImage(event.getSelection());
            }
        });
        // Registered only after the control exists, since galleryGroupChanged reads the viewer's
        // control; the dispose listener below removes it so the singleton stops calling a page
        // that is gone.
        GalleryCore.getInstance().addGalleryChangedlistener(this);
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                GalleryCore.getInstance().removeGalleryChangedListener(ClipArtModelPage.this);
            }
        });
        return control;
    }

    /**
     * Flattens the groups in GalleryCore's order (system, gallery sheet, user groups), so items
     * keep that order in the grid; the call loads the gallery on first use.
     */
    private static List<IGalleryItem> getItems() {
        List<IGalleryItem> items = new ArrayList<IGalleryItem>();
        for (IGalleryGroup group : GalleryCore.getInstance().getGalleryGroups()) {
            items.addAll(group.getItems());
        }
        return items;
    }

    /**
     * Listeners can be called on any thread, so the rebuild is posted to the control's display;
     * the control is checked again inside the runnable because it may be disposed before the
     * runnable runs.
     */
    public void galleryGroupChanged() {
        final Control control = viewer.getControl();
        if (control != null && !control.isDisposed())
            control.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed())
                        viewer.setInput(getItems());
                }
            });
    }

    /**
     * Nothing to do here: a finished download also fires galleryGroupChanged, which rebuilds the
     * items.
     */
    public void galleryStatusChanged(int oldStatus, int newStatus) {
    }

}
