/*
 * Builds an export page that lists the user's clip art galleries as bordered groups, each with a
 * checkbox and a grid of thumbnail images. createViewer first gathers the items of every user
 * gallery group; if any exist, it wraps an inner viewer in a scrolled composite and passes it the
 * groups, and otherwise shows an empty-state viewer. The inner viewer maps each group's checkbox
 * to its group, and the selection queries and select-all walk that map, so the page selects whole
 * groups rather than single images. Thumbnails come from a resource manager owned by the viewer's
 * container.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;

public class ClipArtResourcePage extends FenbeVoProResourcePage {

    /**
     * Holds the widgets and check-to-group map for one page; created only when at least one clip
     * art item exists.
     */
    private class ClipArtPageViewer {

        private LocalResourceManager resources;
        private Composite control;
        /**
         * A HashMap, so selected groups come back in hash order, not display order.
         */
        private Map<Button, IGalleryGroup> checkToGalleryGroup = new HashMap<Button, IGalleryGroup>();

        public ClipArtPageViewer(Composite parent) {
            Composite container = new Composite(parent, SWT.NONE);
            GridLayout gridLayout = new GridLayout(1,false);
            gridLayout.verticalSpacing = 2;
            container.setLayout(gridLayout);
            container.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
            this.control = container;
            // Owned by the container, so JFace releases the images it created when the container
            // is disposed.
            resources = new LocalResourceManager(JFaceResources
                    .getResources(), container);
        }

        /**
         * Each call appends groups under the existing ones and never clears them; a null list adds
         * nothing.
         */
        public void setInput(List<IGalleryGroup> clipArtGroups) {
            
            if (clipArtGroups != null) {
                for (IGalleryGroup group : clipArtGroups) {
                    createGroup(control, group);
                }
            }
        }
       
        /**
         * Builds one white bordered block: a checkbox named after the group, then a grid of item
         * thumbnails.
         */
        private void createGroup(Composite parent, final IGalleryGroup group) {
       
            final Composite galleryGroup = new Composite(parent,SWT.BORDER);
            
            galleryGroup.setLayout(new GridLayout(1,false));
            galleryGroup.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
            galleryGroup.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
            
             final Button groupControl = new Button(galleryGroup, SWT.CHECK);
             checkToGalleryGroup.put(groupControl, group);
            
            groupControl.setText(group.getName());
            
            groupControl.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    checkAllSelectCheck();
                }
            });
            
            List<IGalleryItem> items = group.getItems();
            final Composite  markersContainer = new Composite(galleryGroup,SWT.NONE);
            // Six columns apply only until the first resize event replaces this layout.
            GridLayout layout = new GridLayout(6,false);
            markersContainer.setLayout(layout);
            markersContainer.setBackground(galleryGroup.getBackground());
            // A group with null items still shows its checkbox, just with no thumbnails.
            for (final IGalleryItem item : items != null ? items : Collections.<IGalleryItem> emptyList()) {
                final Label galleryLable = new Label(markersContainer, SWT.NONE);
                // May be null when the item has no URL, leaving an empty label.
                Image image = getImage(item);
                galleryLable.setImage(image);
               
            }
            
            galleryGroup.addControlListener(new ControlAdapter() {
                
                @Override
                public void controlResized(ControlEvent e) {
                    // roughly one column per 85 pixels of available width
                    Rectangle r = galleryGroup.getClientArea();
                    // For example, a client area 510 pixels wide gives 510/85 = 6 columns.
                    markersContainer.setLayout(new GridLayout(r.width/85,false));
                    galleryGroup.layout();
                }
            });
            
        }

        /**
         * Scales an image wider than 80 pixels to 80 wide and keeps its aspect ratio with integer
         * math, e.g. 160x120 becomes 80x60 (80*120/160). The scaled copy is registered with the
         * same resource manager.
         */
        private Image getImage(IGalleryItem item) {
            Image image = createImage(item);
            if (image == null) {
                return null;
            }
            ImageData imageData = image.getImageData();
            // Images 80 pixels wide or narrower are returned unchanged.
            if(imageData.width > 80){
                return resources.createImage(ImageDescriptor.createFromImageData(imageData.scaledTo(80, 80*imageData.height/imageData.width)));
            }
            return image;
        }

        /**
         * Loads the image through the resource manager, so identical descriptors resolve to a
         * managed image; a null URL yields null.
         */
        private Image createImage(IGalleryItem item) {
            URL imageURL = item.getURL();
            if(imageURL!=null){
                return (Image) resources.get(ImageDescriptor.createFromURL(imageURL));
            }
            return null;
        }

        /**
         * Returns the IGalleryGroup objects whose checkbox is checked, not the individual gallery
         * items.
         */
        public List<Object> getSelectedItems() {
            List<Object> selectedGalleryGroups = new ArrayList<Object>();
            Set<Button> keys = checkToGalleryGroup.keySet();
            for(Button checkedItem : keys){
                if(checkedItem.getSelection()){
                    selectedGalleryGroups.add(checkToGalleryGroup.get(checkedItem));
                }
            }
           return selectedGalleryGroups;
            
        }

        public void selectAllItems(boolean selected) {
            if(!checkToGalleryGroup.isEmpty()){
                Set<Button> keys = checkToGalleryGroup.keySet();
                for(Button key : keys){
                    key.setSelection(selected);
                }
            }
            
        }
    }

    /**
     * Stays null when the gallery has no items, so the overrides below guard against it.
     */
    private ClipArtPageViewer viewer;

    @Override
    protected void createViewer(Composite parent) {
        
        // Used only to test whether any group has items; a groups list whose groups all have null
        // or empty items leads to the empty viewer.
        List<IGalleryItem> allClipArts = new ArrayList<IGalleryItem>();
        List<IGalleryGroup> clipArtGroups = GalleryCore.getInstance()
                .getUserGalleryGroups();
        if (clipArtGroups != null && !clipArtGroups.isEmpty()) {
            for (IGalleryGroup group : clipArtGroups) {
                List<IGalleryItem> itemInOneGroup = group.getItems();
                if( itemInOneGroup != null){
                    allClipArts.addAll(itemInOneGroup);
                }
            }
        }
        if (!allClipArts.isEmpty()) {
            Composite container = createViewerContainer(parent);
            
            container.setLayout(new FillLayout());
            ScrolledComposite sc = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL);
            sc.setLayout(new FillLayout());
            final Composite c = new Composite(sc, SWT.NONE);
            c.setLayoutData(new GridData(GridData.FILL_BOTH));
            c.setLayout(new GridLayout());
            viewer = new ClipArtPageViewer(c);
            viewer.setInput(clipArtGroups);
            
            List<Object> allItems = new ArrayList<Object>();
            // The full set of selectable resources is the groups, matching what getSelectedItems
            // returns.
            allItems.addAll(clipArtGroups); 
            setAllItems(allItems);
            // Content is attached after the viewer fills it; expanding both ways lets the content
            // stretch to the scrolled area.
            sc.setContent(c);
            sc.setExpandHorizontal(true);
            sc.setExpandVertical(true);
            sc.addControlListener(new ControlAdapter() {
                public void controlResized(final ControlEvent e) {
                    Rectangle r = sc.getClientArea();
                    // Computing the size for the current width makes the content wrap to that
                    // width, so the minimum size mainly drives vertical scrolling.
                    sc.setMinSize(c.computeSize(r.width, SWT.DEFAULT));
                }
            });
        } else {
            // Reached when no group has any items, including a null or empty group list.
            createEmptyViewer(parent, Messages.ResourceExportWizardSelectionPage_NoClipart_title,
                    Messages.ResourceExportWizardSelectionPage__NoClipart_Message);
        }

       
    }

    @Override
    public List<Object> getSelectedResources() {
        // Before any clip art viewer exists, the selection is an empty list.
        return viewer != null ? viewer.getSelectedItems(): Collections.emptyList();
    }

    @Override
    protected void selectAllItems(boolean selected) {
        if (viewer != null)
            viewer.selectAllItems(selected);
        
    }

    @Override
    public Map<Object, Image> getSelectedMap() {
        // Only the keys carry meaning here; every selected group maps to a null image.
        Map<Object, Image> selectedMap = new HashMap<Object, Image>();
        List<Object> selectedItems =  getSelectedResources();
        for(Object item:selectedItems){
            selectedMap.put(item, null);
        }
        return selectedMap;
    }

    @Override
    protected String getFeatureKey() {
        // Fixed key this page reports for its feature.
        return "Clip Art Export";
    }


}
