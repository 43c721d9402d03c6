/*
 * Supplies the gallery's text, thumbnails, colors, tooltips, subtitles and frame decoration for
 * workbook references. Thumbnails are decoded from the first sheet's thumbnail or preview data.
 * Each is cached per element together with the entry name it was built from, so a changed entry
 * name causes a rebuild and the replaced image is disposed. Shared images and colors come from a
 * LocalResourceManager tied to the owning control, while cached thumbnails belong to this class
 * and are released by clearCachesFor, clear and dispose. decorateFigure builds, and on later calls
 * reuses, three child figures in a fixed order: thumbnail, cover and sync-state icon.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.draw2d.SimpleRectangleFigure;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.ui.editor.IInteractiveMessage;
import org.fenbevo.seawind.internal.core.SeawindSheet;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.ui.gallery.DecoratedContainerLayout;
import org.fenbevo.ui.gallery.IDecorationContext;
import org.fenbevo.ui.gallery.ILabelDecorator;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.viewers.IToolTipProvider;

public class CloudMapLabelProvider extends LabelProvider
        implements IColorProvider, ILabelDecorator, IToolTipProvider {

    /**
     * Pairs a cached thumbnail with the entry name it was created for; a null key means no entry
     * name was available.
     */
    private static class ImageEntry {

        private String key;

        private Image image;

        public ImageEntry(String key, Image image) {
            this.key = key;
            this.image = image;
        }

        public String getKey() {
            return key;
        }

        public Image getImage() {
            return image;
        }

    }

    /**
     * Sizes the frame from the content size the decoration context publishes under
     * "org.fenbevo.ui.gallery.frameContentSize", plus the figure's insets. For example, content of
     * 200x150 with insets of 5 on each side gives 210x160. Without a context or that property it
     * uses the inherited calculation.
     */
    protected static class CloudMapFrameContentLayout
            extends DecoratedContainerLayout {

        private IDecorationContext context;

        public CloudMapFrameContentLayout(IDecorationContext context) {
            this.context = context;
        }

        @Override
        protected Dimension calculatePreferredSize(IFigure figure, int wHint,
                int hHint) {
            if (context != null) {
                Insets insets = figure.getInsets();
                Dimension contentSize = (Dimension) context.getProperty(
                        "org.fenbevo.ui.gallery.frameContentSize", null); //$NON-NLS-1$
                if (contentSize != null) {
                    return new Dimension(contentSize.width + insets.getWidth(),
                            contentSize.height + insets.getHeight());
                }
            }
            return super.calculatePreferredSize(figure, wHint, hHint);
        }

    }

    /**
     * Fill color of the cover figure that decorateFrameFigure lays over the thumbnail.
     */
    protected static final String COLOR_NONEXISTING_WORKBOOK_COVER = "#DDDDDD"; //$NON-NLS-1$

    /**
     * Foreground that getForeground returns for references whose exists() is false.
     */
    protected static final String COLOR_NONEXISTING_WORKBOOK_TEXT = "#CCCCCC"; //$NON-NLS-1$

    /**
     * Thumbnail cache keyed by element; its entries own their Images, which this class must
     * dispose.
     */
    private Map<Object, ImageEntry> imageEntries = new HashMap<Object, CloudMapLabelProvider.ImageEntry>();

    /**
     * Shared images and colors looked up by descriptor; the manager is also released when the
     * control passed to the constructor is disposed.
     */
    private LocalResourceManager resources;

    public CloudMapLabelProvider(Control control) {
        resources = new LocalResourceManager(JFaceResources.getResources(),
                control);
    }

    /**
     * Drops one element's cached thumbnail and disposes it, so the next getImage call rebuilds it.
     */
    public void clearCachesFor(Object element) {
        ImageEntry imageEntry = imageEntries.remove(element);
        if (imageEntry != null && imageEntry.getImage() != null) {
            imageEntry.getImage().dispose();
        }
    }

    public void clear() {
        // The values are copied before the map is cleared, then each image is disposed.
        Object[] imageEntryArray = imageEntries.values().toArray();
        imageEntries.clear();
        for (Object imageEntry : imageEntryArray) {
            ImageEntry ie = (ImageEntry) imageEntry;
            ie.getImage().dispose();
        }
    }

    @Override
    public void dispose() {
        resources.dispose();
        clear();
        super.dispose();
    }

    /**
     * For workbook references, returns the cached thumbnail while it is live and its stored entry
     * name still equals the current one. Otherwise it decodes a new thumbnail, stores it under the
     * current name and disposes any image it replaced. When no thumbnail can be built, it returns
     * a fallback image owned by the resource manager rather than by the cache.
     */
    @Override
    public Image getImage(Object element) {
        if (element instanceof IWorkbookRef) {
            IWorkbookRef workbookRef = (IWorkbookRef) element;
            final ImageEntry imageEntry = imageEntries.get(workbookRef);
            if (imageEntry != null && imageEntry.getImage() != null
                    && !imageEntry.getImage().isDisposed()) {
                String oldKey = imageEntry.getKey();
                String newKey = getThumbnailImageEntryName(workbookRef);
                // Two null names count as equal, so references without an entry name keep their
                // cached image instead of being decoded again on every call.
                if ((oldKey == null && newKey == null)
                        || (oldKey != null && oldKey.equals(newKey))) {
                    return imageEntry.getImage();
                }
            }
            Image image = createThumbnailImageFor(resources.getDevice(),
                    workbookRef);
            if (image != null && !image.isDisposed()) {
                String key = getThumbnailImageEntryName(workbookRef);
                ImageEntry oldEntry = imageEntries.put(workbookRef,
                        new ImageEntry(key, image));
                if (oldEntry != null && oldEntry.getImage() != null)
                    oldEntry.getImage().dispose();
                return image;
            }
            return (Image) resources
                    .get(SeawindUIPlugin.getImageDescriptor("black_map.png")); //$NON-NLS-1$
        }
        return super.getImage(element);
    }

    @Override
    public String getText(Object element) {
        if (element instanceof IWorkbookRef) {
            String name = ((IWorkbookRef) element).getName();
            if (name == null) {
                return SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName;
            }
            if (name.length() > 20) {
                name = name.substring(0, 20) + "..."; //$NON-NLS-1$
            }

            return name;
        }
        return super.getText(element);
    }

    @Override
    public Color getBackground(Object element) {
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        // Greys out the text of references whose workbook no longer exists; returning null
        // elsewhere leaves the viewer's default color.
        if (!(element instanceof IWorkbookRef))
            return null;

        IWorkbookRef workbookRef = (IWorkbookRef) element;
        if (!workbookRef.exists())
            return (Color) resources.get(ColorUtils
                    .toDescriptor(COLOR_NONEXISTING_WORKBOOK_TEXT));
        return null;
    }

    @Override
    public IFigure decorateFigure(IFigure figure, Object element,
            IDecorationContext context) {
        // Only SeawindWorkbookRef elements are decorated; any other element gets its figure back
        // unchanged.
        if (!(element instanceof SeawindWorkbookRef))
            return figure;
        return decorateFrameFigure(figure, (SeawindWorkbookRef) element,
                context);
    }

    /**
     * An empty content pane is taken as first use, so a layout and the three child figures are
     * created. Otherwise the children are read back by index 0, 1 and 2, so nothing else may add
     * children to this pane or reorder them.
     */
    protected IFigure decorateFrameFigure(IFigure contentPane,
            SeawindWorkbookRef workbookRef, IDecorationContext context) {
        List figures = contentPane.getChildren();
        boolean needInitFigureContent = figures.isEmpty();

        SizeableImageFigure thumbnailFigure;
        SizeableImageFigure stateIconFigure;
        SimpleRectangleFigure coverFigure;
        if (needInitFigureContent) {
            // init content figures
            contentPane.setLayoutManager(new CloudMapFrameContentLayout(context));

            thumbnailFigure = new SizeableImageFigure(getImage(workbookRef));
            stateIconFigure = new SizeableImageFigure(
                    getStateImage(workbookRef));
            coverFigure = new SimpleRectangleFigure();
            coverFigure.setBackgroundColor(
                    (Color) resources.get(ColorUtils.toDescriptor(
                            CloudMapLabelProvider.COLOR_NONEXISTING_WORKBOOK_COVER)));
            coverFigure.setSubAlpha(128);

            contentPane.add(thumbnailFigure);
            contentPane.add(coverFigure);
            contentPane.add(stateIconFigure, Integer.valueOf(36));
            // The constrained and stretched flags are read only when the figures are first
            // created; later context changes do not reach an existing thumbnail figure.
            if (context != null) {
                boolean imageConstrained = Boolean.TRUE.equals(
                        context.getProperty("constrained", //$NON-NLS-1$
                                false));
                boolean imageStretched = Boolean.TRUE.equals(context
                        .getProperty("stretched", false)); //$NON-NLS-1$
                thumbnailFigure.setConstrained(imageConstrained);
                thumbnailFigure.setStretched(imageStretched);
            }
        } else {
            // find existing content figures
            thumbnailFigure = (SizeableImageFigure) figures.get(0);
            coverFigure = (SimpleRectangleFigure) figures.get(1);
            stateIconFigure = (SizeableImageFigure) figures.get(2);
        }

        // update content figures
        thumbnailFigure.setImage(getImage(workbookRef));
        stateIconFigure.setImage(getStateImage(workbookRef));
        // The cover is shown only when the reference is in state 2 and its sync status type is
        // downloading.
        boolean needCover = workbookRef.isInState(2) && SeawindWorkbookRef.SYNC_STATUS_DOWNLOADING == workbookRef.getSyncStatusType();

        coverFigure.setVisible(needCover);
        return contentPane;
    }

    /**
     * Key for getImage's cache: the entry name of the first sheet's thumbnail. It is null when the
     * reference has no SeawindWorkbook adapter, has no sheets, or is not a SeawindWorkbookRef.
     */
    private String getThumbnailImageEntryName(IWorkbookRef workbookRef) {
        SeawindWorkbook swWorkbook = (SeawindWorkbook) workbookRef
                .getAdapter(SeawindWorkbook.class);
        if (swWorkbook == null)
            return null;
        List<SeawindSheet> swSheets = swWorkbook.getSheets();
        if (swSheets.isEmpty())
            return null;
        SeawindSheet swSheet = swSheets.get(0);
        if (workbookRef instanceof SeawindWorkbookRef) {
            return ((SeawindWorkbookRef) workbookRef)
                    .getThumbnailImageEntryName(swSheet.getId(), null);
        }
        return null;
    }

    /**
     * Decodes an image from the first sheet, preferring SeawindWorkbookRef thumbnail data and
     * falling back to the reference's preview data. It returns null when there is no workbook,
     * sheet or stream, and on I/O or SWT decoding errors, which are logged with the workbook and
     * sheet ids. Once a stream has been obtained, it is closed whether or not decoding succeeds.
     */
    private Image createThumbnailImageFor(Device device,
            IWorkbookRef workbookRef) {
        SeawindWorkbook swWorkbook = (SeawindWorkbook) workbookRef
                .getAdapter(SeawindWorkbook.class);
        if (swWorkbook == null)
            return null;
        List<SeawindSheet> swSheets = swWorkbook.getSheets();
        if (swSheets.isEmpty())
            return null;

        SeawindSheet swSheet = swSheets.get(0);
        try {
            InputStream stream = null;
            if (workbookRef instanceof SeawindWorkbookRef) {
                stream = ((SeawindWorkbookRef) workbookRef)
                        .getThumbnailImageData(swSheet.getId(), null);
            }
            if (stream == null) {
                stream = workbookRef.getPreviewImageData(swSheet.getId(), null);
            }

            if (stream == null)
                return null;
            try {
                return new Image(device, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            SeawindUIPlugin.log(e,
                    String.format(
                            "Failed to load preview image for sheet 'workbooks/%s/sheets/%s'", //$NON-NLS-1$
                            swSheet.getParent().getId(), swSheet.getId()));
            return null;
        } catch (SWTException e) {
            SeawindUIPlugin.log(e,
                    String.format(
                            "Failed to load preview image for sheet 'workbooks/%s/sheets/%s'", //$NON-NLS-1$
                            swSheet.getParent().getId(), swSheet.getId()));
            return null;
        }
    }

    /**
     * Outside state 2 the icon is always the synced one. In state 2, a sync error takes priority
     * over the upload, download or generic syncing icon. The icons are shared images from the
     * resource manager.
     */
    private Image getStateImage(SeawindWorkbookRef workbookRef) {
        ImageDescriptor imageDescriptor;
        if (workbookRef.isInState(2)) {
            int syncStatusType = workbookRef.getSyncStatusType();
            if (workbookRef.getSyncError() != null) {
                imageDescriptor = SeawindUIPlugin
                        .getImageDescriptor("warning.png"); //$NON-NLS-1$
            } else {
                if (syncStatusType == SeawindWorkbookRef.SYNC_STATUS_UPLOADING) {
                    imageDescriptor = SeawindUIPlugin
                            .getImageDescriptor("sync_upload.png"); //$NON-NLS-1$
                } else if (syncStatusType == SeawindWorkbookRef.SYNC_STATUS_DOWNLOADING) {
                    imageDescriptor = SeawindUIPlugin
                            .getImageDescriptor("sync_download.png"); //$NON-NLS-1$
                } else {
                    imageDescriptor = SeawindUIPlugin
                            .getImageDescriptor("syncing.png"); //$NON-NLS-1$
                }
            }
        } else {
            imageDescriptor = SeawindUIPlugin.getImageDescriptor("synced.png"); //$NON-NLS-1$
        }
        return (Image) resources.get(imageDescriptor);
    }

    /**
     * The sync error's message takes priority over the plain status text; elements other than
     * SeawindWorkbookRef get no tooltip.
     */
    @Override
    public String getToolTip(Object element) {
        if (element instanceof SeawindWorkbookRef) {
            SeawindWorkbookRef workbookRef = (SeawindWorkbookRef) element;
            IInteractiveMessage error = workbookRef.getSyncError();
            if (error != null)
                return error.getMessage();
            return workbookRef.getSyncStatus();
        }
        return null;
    }

    /**
     * Treats the modification time as milliseconds for java.sql.Date and formats it with a medium
     * date and a short time in the default locale.
     */
    public String getSubtitle(Object element) {
        if (element instanceof IWorkbookRef) {
            long t = ((IWorkbookRef) element).getModificationTime();
            Date date = new Date(t);
            return DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(date);
        }
        return null;
    }

}
