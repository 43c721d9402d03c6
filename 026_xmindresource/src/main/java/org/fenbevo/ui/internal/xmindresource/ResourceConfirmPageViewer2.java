/*
 * Builds a scrollable white panel that shows the resources a caller selected, grouped by kind.
 * setNeedConfirmSelectionMap sorts each selected element into marker groups, clip-art groups, a
 * theme map or a template map. It then disposes any previous scrolled content and calls
 * createViewers, which adds one bordered section per non-empty collection, in the order markers,
 * themes, templates, clip art, and empties each collection after use. ResourceGroupConfirmViewer
 * draws groups as icon grids and ResourceConfirmViewer draws captioned previews; both recompute
 * their column count whenever their area is resized. Images they create are released with the
 * label showing them or with the viewer's resource manager.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.net.URL;
import java.util.ArrayList;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.util.MarkerImageDescriptor;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

public class ResourceConfirmPageViewer2 {

    /**
     * A titled, bordered section holding one white sub-panel per marker group or gallery group;
     * setInput appends those panels to the composite built by the constructor.
     */
    static class ResourceGroupConfirmViewer {

        /**
         * Outer bordered composite; the title row and every group panel are added to it.
         */
        private Composite control;

        /**
         * Tied to the outer composite as owner, so every gallery image fetched through it is freed
         * when that composite is disposed.
         */
        private LocalResourceManager resources;

        public ResourceGroupConfirmViewer(Composite parent, String title,
                String path) {
            Composite composite = new Composite(parent, SWT.BORDER);
            GridLayout layout = new GridLayout(1, false);
            layout.verticalSpacing = 2;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            composite.setBackground(parent.getBackground());
            this.control = composite;
            createTitleArea(composite, title, path);
            resources = new LocalResourceManager(
                    JFaceResources.getResources(), composite);
        }

        /**
         * Two-column row with the icon loaded from the plugin path on the left and the title text
         * on the right.
         */
        private void createTitleArea(Composite parent, String title,
                String path) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.verticalSpacing = 2;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            composite.setBackground(parent.getBackground());
            Label iconLabel = new Label(composite, SWT.NONE);
            // The icon is a fresh image owned by no resource manager, so disposeWith frees it
            // together with its label.
            Image icon = FenbeVoResourcePlugin.imageFrom(path).createImage(false,
                    Display.getCurrent());
            iconLabel.setImage(icon);
            disposeWith(iconLabel, icon);
            Label label = new Label(composite, SWT.NONE);
            label.setText(title);

        }

        /**
         * A null list adds nothing; each call appends further group panels and leaves earlier ones
         * in place.
         */
        public void setInput(List<Object> groups) {
            if (groups != null) {
                for (Object group : groups) {
                    createGroup(control, group);
                }
            }
        }

        /**
         * Elements that are neither IMarkerGroup nor IGalleryGroup still get a bordered panel, but
         * with an empty caption and no content.
         */
        private void createGroup(Composite parent, final Object group) {
            Composite composite = new Composite(parent, SWT.BORDER);
            composite.setLayout(new GridLayout(1, false));
            composite.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, true));
            composite.setBackground(
                    Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
            // The caption label is created before the fill call so it sits above the icon grid in
            // the one-column layout.
            Label groupControl = new Label(composite, SWT.NONE);
            String name = "";
            if (group instanceof IMarkerGroup) {
                name = ((IMarkerGroup) group).getName();
                fillWithMarker((IMarkerGroup) group, composite);
            } else if (group instanceof IGalleryGroup) {
                name = ((IGalleryGroup) group).getName();
                fillWithClipArt((IGalleryGroup) group, composite);
            }
            groupControl.setText(name);
        }

        /**
         * Lays out gallery items as image labels, starting with 6 columns; after any resize the
         * column count becomes the client width divided by 85, so a width of 510 gives 6 columns
         * and 300 gives 3.
         */
        private void fillWithClipArt(final IGalleryGroup group,
                final Composite composite) {
            List<IGalleryItem> items = group.getItems();
            final Composite groupContainer = new Composite(composite,
                    SWT.NONE);
            GridLayout layout = new GridLayout(6, false);
            groupContainer.setLayout(layout);
            groupContainer.setBackground(composite.getBackground());
            for (IGalleryItem item : items) {
                Label galleryLable = new Label(groupContainer, SWT.NONE);
                Image image = getImage(item);
                // Images from getImage belong to resources, so they are not passed to disposeWith.
                galleryLable.setImage(image);
            }
            composite.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    Rectangle r = composite.getClientArea();
                    groupContainer.setLayout(
                            new GridLayout(r.width / 85, false));
                    // Re-laying out the panel is needed for the replaced grid layout to take
                    // effect.
                    composite.layout();
                }
            });
        }

        /**
         * Images wider than 80 px are scaled to 80 px, keeping the aspect ratio. For example,
         * 200x150 becomes 80x60, with integer division truncating. The scaled copy is also
         * allocated through resources, and narrower images are returned as cached.
         */
        private Image getImage(IGalleryItem item) {
            Image image = createImage(item);
            // Happens when the item has no URL; the label then shows no image.
            if (image == null)
                return null;
            ImageData imageData = image.getImageData();
            if (imageData.width > 80) {
                return (Image) resources.get(ImageDescriptor.createFromImageData(imageData
                        .scaledTo(80, imageData.height * 80 / imageData.width)));
            }
            return image;
        }

        /**
         * resources.get returns a shared image for the descriptor, so repeated items reuse one
         * image instead of allocating another.
         */
        private Image createImage(IGalleryItem item) {
            URL url = item.getURL();
            if (url != null) {
                return (Image) resources
                        .get(ImageDescriptor.createFromURL(url));
            }
            return null;
        }

        /**
         * Draws each marker as a 16x16 image in a grid that starts with 23 columns; after a resize
         * the count is width / 21 - 1, so a client width of 420 gives 20 - 1 = 19 columns.
         */
        private void fillWithMarker(final IMarkerGroup group,
                final Composite composite) {
            List<IMarker> markers = group.getMarkers();
            final Composite groupContainer = new Composite(composite,
                    SWT.NONE);
            GridLayout layout = new GridLayout(23, false);
            groupContainer.setLayout(layout);
            groupContainer.setBackground(composite.getBackground());
            for (IMarker marker : markers) {
                Label markerLabel = new Label(groupContainer, SWT.NONE);
                // These images are created directly rather than through resources, so each one is
                // disposed along with its label.
                Image markerImage = MarkerImageDescriptor
                        .createFromMarker(marker, 16, 16).createImage();
                markerLabel.setImage(markerImage);
                disposeWith(markerLabel, markerImage);
            }
            composite.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    Rectangle r = composite.getClientArea();
                    groupContainer.setLayout(
                            new GridLayout(r.width / 21 - 1, false));
                    composite.layout();
                }
            });
        }
    }

    /**
     * A titled, bordered section showing each image of a map as a preview with its name
     * underneath, three per row until the first resize.
     */
    static class ResourceConfirmViewer {

        private Composite control;

        public ResourceConfirmViewer(Composite parent, String title,
                String path) {
            Composite composite = new Composite(parent, SWT.BORDER);
            GridLayout layout = new GridLayout(1, false);
            layout.verticalSpacing = 2;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            composite.setBackground(parent.getBackground());
            this.control = composite;
            createTitleArea(composite, title, path);
        }

        private void createTitleArea(Composite parent, String title,
                String path) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.verticalSpacing = 2;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            composite.setBackground(parent.getBackground());
            Label iconLabel = new Label(composite, SWT.NONE);
            Image icon = FenbeVoResourcePlugin.imageFrom(path).createImage(false,
                    Display.getCurrent());
            iconLabel.setImage(icon);
            disposeWith(iconLabel, icon);
            Label label = new Label(composite, SWT.NONE);
            label.setText(title);
        }

        /**
         * itemMap is dereferenced, so it must not be null; each call appends another grid.
         */
        public void setInput(Map<Image, String> itemMap) {
            createGroup(control, itemMap);
        }

        private void createGroup(Composite parent,
                final Map<Image, String> itemMap) {
            final Composite composite = new Composite(parent, SWT.NONE);
            GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            composite.setLayout(gridLayout);
            composite.setLayoutData(
                    new GridData(SWT.FILL, SWT.FILL, true, true));
            composite.setBackground(
                    Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

            final Composite groupContainer = new Composite(composite,
                    SWT.NONE);
            GridLayout layout = new GridLayout(3, false);
            groupContainer.setLayout(layout);
            groupContainer.setBackground(composite.getBackground());
            // Previews appear in the map's key order; since keys are images, each image gets
            // exactly one caption.
            Set<Image> images = itemMap.keySet();
            for (Image image : images) {
                Composite itemContainer = new Composite(groupContainer,
                        SWT.NONE);
                itemContainer.setBackground(groupContainer.getBackground());
                // The same zero-margin, one-column layout is reused for the item and image
                // containers, so they add no margins around the preview.
                itemContainer.setLayout(gridLayout);
                itemContainer.setLayoutData(
                        new GridData(GridData.FILL_BOTH));
                Composite imageContainer = new Composite(itemContainer,
                        SWT.BORDER);
                imageContainer.setLayout(gridLayout);
                imageContainer.setLayoutData(
                        new GridData(GridData.FILL_BOTH));
                imageContainer.setBackground(itemContainer.getBackground());
                Label imageLabel = new Label(imageContainer, SWT.NONE);
                // fitImage returns either the caller's image or a new scaled copy; only the copy
                // is disposed with the label, and the original stays with whoever supplied it.
                Image fitted = fitImage(image);
                imageLabel.setImage(fitted);
                if (fitted != image)
                    disposeWith(imageLabel, fitted);
                imageLabel.setLayoutData(
                        new GridData(SWT.FILL, SWT.CENTER, true, true));
                Label title = new Label(itemContainer, SWT.NONE);
                title.setText(itemMap.get(image));
                title.setLayoutData(
                        new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
            }
            composite.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    // Column count is the client width divided by 143, for example 429 pixels
                    // gives 3 columns.
                    Rectangle r = composite.getClientArea();
                    groupContainer.setLayout(
                            new GridLayout(r.width / 143, false));
                    composite.layout();
                }
            });
        }

        /**
         * Images wider than 128 px are scaled to 128 px wide with the aspect ratio kept, so
         * 256x192 becomes 128x96; narrower ones are returned unchanged.
         */
        private Image fitImage(Image image) {
            ImageData imageData = image.getImageData();
            if (imageData.width > 128) {
                return new Image(null, imageData.scaledTo(128,
                        imageData.height * 128 / imageData.width));
            }
            return image;
        }
    }

    /**
     * These four collections hold the input between setNeedConfirmSelectionMap and createViewers,
     * which clears each one it uses so a later call starts empty.
     */
    private List<Object> markerGroups = new ArrayList<Object>();
    private List<Object> clipArtGroups = new ArrayList<Object>();
    private Map<Image, String> templateMap = new HashMap<Image, String>();
    private Map<Image, String> themeMap = new HashMap<Image, String>();

    /**
     * FillLayout host returned by createViewerContainer; sc and c are rebuilt inside it on every
     * new input.
     */
    private Composite container;
    private ScrolledComposite sc;
    private Composite c;

    private ResourceGroupConfirmViewer markerViewer;
    private ResourceGroupConfirmViewer clipArtViewer;
    private ResourceConfirmViewer themeViewer;
    private ResourceConfirmViewer templateViewer;

    /**
     * Only the container is built here; no viewer exists until setNeedConfirmSelectionMap supplies
     * input.
     */
    public ResourceConfirmPageViewer2(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite
                .setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        this.container = createViewerContainer(composite);
    }

    /**
     * Builds a fresh scrolled composite with content c, adds a section for each non-empty
     * collection, and clears that collection once its widgets exist.
     */
    private void createViewers(final Composite container) {
        sc = new ScrolledComposite(container, SWT.V_SCROLL | SWT.H_SCROLL);
        sc.setLayout(new FillLayout(SWT.VERTICAL));
        c = new Composite(sc, SWT.NONE);
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        c.setLayout(new GridLayout(1, false));
        c.setBackground(
                container.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        if (!markerGroups.isEmpty()) {
            markerViewer = new ResourceGroupConfirmViewer(c,
                    Messages.ResourceConfirmPageViewer_Marker,
                    "xmindresource/mar.png");//$NON-NLS-1$
            markerViewer.setInput(markerGroups);
            markerGroups.clear();
        }

        if (!themeMap.isEmpty()) {
            themeViewer = new ResourceConfirmViewer(c,
                    Messages.ResourceConfirmPageViewer_Theme,
                    "xmindresource/theme.png");//$NON-NLS-1$
            themeViewer.setInput(themeMap);
            themeMap.clear();
        }

        if (!templateMap.isEmpty()) {
            templateViewer = new ResourceConfirmViewer(c,
                    Messages.ResourceConfirmPageViewer_Template,
                    "xmindresource/template.png");//$NON-NLS-1$
            templateViewer.setInput(templateMap);
            templateMap.clear();
        }

        if (!clipArtGroups.isEmpty()) {
            clipArtViewer = new ResourceGroupConfirmViewer(c,
                    Messages.ResourceConfirmPageViewer_Clip_Art,
                    "xmindresource/clipart.png");//$NON-NLS-1$
            clipArtViewer.setInput(clipArtGroups);
            clipArtGroups.clear();
        }
        sc.setContent(c);
        // Expanding both ways with a minimum size computed at the current width keeps content as
        // wide as the viewport and shows a vertical bar only when the wrapped content is taller
        // than it.
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        sc.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle r = sc.getClientArea();
                // For a client width of 600 the minimum size is c's preferred size laid out at
                // width 600, so the height follows the current wrapping.
                sc.setMinSize(c.computeSize(r.width, SWT.DEFAULT));
            }
        });
        // The new scrolled composite is added after the container was laid out, so this call is
        // needed to size it.
        container.layout();
    }

    /**
     * Wraps a zero-margin outer composite around a FillLayout container and returns the inner one,
     * so the scrolled composite later fills it entirely.
     */
    private Composite createViewerContainer(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(layoutData);

        Composite container = new Composite(composite, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new FillLayout());
        composite
                .setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        return container;
    }

    /**
     * Ties an image's lifetime to a control; a null image is ignored, and the image is disposed
     * when the control is disposed.
     */
    private static void disposeWith(Control control, final Image image) {
        if (image == null)
            return;
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
    }

    public Composite getContainer() {
        return this.container;
    }

    /**
     * IStyle and ITemplate keys use their map value as the preview image and their name as its
     * caption; gallery and marker groups use the key itself and ignore the value; other keys are
     * dropped. When two keys map to the same image, the later name replaces the earlier one. A
     * null map still rebuilds the view.
     */
    public void setNeedConfirmSelectionMap(Map<Object, Image> confirmMap) {
        if (confirmMap != null) {
            Set<Object> elements = confirmMap.keySet();
            for (Object element : elements) {
                if (element instanceof IStyle) {
                    themeMap.put(confirmMap.get(element),
                            ((IStyle) element).getName());
                } else if (element instanceof ITemplate) {
                    templateMap.put(confirmMap.get(element),
                            ((ITemplate) element).getName());
                } else if (element instanceof IGalleryGroup) {
                    clipArtGroups.add(element);
                } else if (element instanceof IMarkerGroup) {
                    markerGroups.add(element);
                }
            }
        }
        // The previous view is disposed before the new one is built, so the old sections do not
        // stay on screen under the new ones.
        if (c != null) {
            c.dispose();
            c = null;
        }
        if (sc != null) {
            sc.dispose();
            sc = null;
        }
        if (container != null) {
            createViewers(container);
        }
    }
}
