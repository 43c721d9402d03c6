/*
 * Shows icon search results as a wrapping gallery of preview thumbnails, ending with an entry for
 * loading more, and lets the user drag selected icons out or open an iconset dialog from a small
 * corner image. The constructor builds the edit domain, gallery properties and providers first,
 * then creates the control, a resource manager tied to that control, the drag source and a mouse
 * listener. The content provider turns a list input into gallery elements, and the label provider
 * fills each frame with either an icon preview and corner image or a text label. The select tool
 * and the control's mouse listener share the showIconsetDialog flag: the tool sets it when the
 * corner image is hit and the listener clears it and opens the dialog.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.FramePart;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GalleryNavigablePolicy;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.gallery.IDecorationContext;
import org.fenbevo.ui.gallery.ILabelDecorator;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.resources.ColorUtils;

public class IconfinderViewer extends GalleryViewer {

    private class IconfinderContentProvider implements IStructuredContentProvider {

        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Only a List input yields elements; any other input returns null from this method.
            if (inputElement instanceof List) {
                List<Object> icons = (List<Object>) inputElement;
                return icons.toArray();
            }
            return null;
        }

    }

    private class IconfinderLabelProvider extends LabelProvider
            implements ILabelDecorator {

        /**
         * Sizes each frame from the shared frameContentSize property instead of from its children,
         * so all frames share one size.
         */
        private class IconfinderFrameContentLayout
                extends DecoratedContainerLayout {

            private IDecorationContext context;

            public IconfinderFrameContentLayout(IDecorationContext context) {
                this.context = context;
            }

            @Override
            protected Dimension calculatePreferredSize(IFigure container,
                    int wHint, int hHint) {
                // With no context or no size property, the parent layout's own size calculation is
                // used.
                if (context != null) {
                    Insets insets = container.getInsets();
                    Dimension contentSize = (Dimension) context.getProperty(
                            "org.fenbevo.ui.gallery.frameContentSize", null); //$NON-NLS-1$
                    if (contentSize != null) {
                        // Adds the container insets to the fixed content size; for example 70x70
                        // content with insets of 5 on each side gives 80x80.
                        return new Dimension(
                                contentSize.width + insets.getWidth(),
                                contentSize.height + insets.getHeight());
                    }
                }
                return super.calculatePreferredSize(container, wHint, hHint);
            }

        }

        @Override
        public Image getImage(Object element) {

            if (element instanceof Icon) {
                Icon icon = (Icon) element;
                // The preview file is found by the current search session id and the icon id, so a
                // preview from another session is not picked up.
                File iconPreviewFile = IconfinderCore
                        .getIconPreviewFile(iconfinderContainer
                                .getSearchIconSessionId(), icon.getIconId());
    
                // A missing preview file, or a file whose URL cannot be built, falls back to the
                // parent provider's image, which for a plain LabelProvider is null.
                if (iconPreviewFile.exists()) {
                    URL url = null;
                    try {
                        url = iconPreviewFile.toURI().toURL();
                    } catch (MalformedURLException e) {
                        IconfinderActivator
                                .log(e,
                                        "Failed to create url from file: "
                                                + iconPreviewFile
                                                        .getAbsolutePath());
                    }
    
                    if (url != null) {
                        ImageDescriptor imageDescriptor = ImageDescriptor
                                .createFromURL(url);
                        // Images come from the resource manager created on the control, so they
                        // are released when the control is disposed rather than by this provider.
                        return localResourceManager
                                .createImage(imageDescriptor);
                    }
    
                }
    
            }
    
            return super.getImage(element);
        }

        public IFigure decorateFigure(IFigure contentPane, Object model,
                IDecorationContext context) {

            // Any model that is not an Icon, such as MORE_ICON, gets a text label instead of an
            // image frame.
            if (!(model instanceof Icon)) {
                return decorateSpecialFigure(contentPane, model, context);
            }
            return decorateFrameFigure(contentPane, (Icon) model, context);
        }

        private IFigure decorateSpecialFigure(IFigure contentPane,

                Object specialModel, IDecorationContext context) {
            // The label text, and its color below, follow the container's loading state, so each
            // redecoration keeps them current.
            String loadingOrMore = iconfinderContainer.isLoading()
                    ? Messages.Iconfinder_LoadingState_label
                    : Messages.Iconfinder_MoreIcons_label;
            Label figure = null;
            List figures = contentPane.getChildren();
            boolean needInitFigureContent = figures.isEmpty();
            // An empty content pane means a new frame: install the fixed-size layout and add the
            // one label; later calls reuse the label at index 0.
            if (needInitFigureContent) {
                contentPane
                        .setLayoutManager(new IconfinderFrameContentLayout(
                                context));
                figure = new Label(loadingOrMore, null);
                contentPane.add(figure);

            } else {
                figure = (Label) figures.get(0);
                figure.setText(loadingOrMore);
            }

            if (figure != null) {
                String colorValue = iconfinderContainer.isLoading() ? "#8f8f8f" //$NON-NLS-1$
                        : "#4A90E2"; //$NON-NLS-1$
                // The color is taken from the resource manager by descriptor, so it is shared and
                // released with the control.
                Color fgColor = (Color) localResourceManager.get(
                        ColorDescriptor.createFrom(ColorUtils
                                .toRGB(colorValue)));
                figure.setForegroundColor(fgColor);
                
            }

            return contentPane;

        }

        private IFigure decorateFrameFigure(IFigure contentPane, Icon icon,
                IDecorationContext context) {
    
            SizeableImageFigure iconFigure = null;
            SizeableImageFigure iconsetFigure = null;
    
            List figures = contentPane.getChildren();
            boolean needInitFigureContent = figures.isEmpty();
    
            // On first decoration the icon figure is added first and the corner figure second; the
            // reuse branch below depends on that order to read them back by index 0 and 1.
            if (needInitFigureContent) {
                contentPane
                        .setLayoutManager(new IconfinderFrameContentLayout(
                                context));
                iconFigure = new SizeableImageFigure(getImage(icon));
                iconsetFigure = new SizeableImageFigure(getIconsetImage(icon));
    
                contentPane.add(iconFigure);
                // layout constraint placing the iconset figure in the bottom-right corner
                contentPane.add(iconsetFigure, Integer.valueOf(36));
    
                if (context != null) {
                    // Both flags are read from the context, which is filled from the viewer
                    // properties set in initViewer (constrained true, stretched false).
                    boolean imageConstrained = Boolean.TRUE
                            .equals(context.getProperty(
                                    "constrained", false)); //$NON-NLS-1$
                    boolean imageStretched = Boolean.TRUE
                            .equals(context.getProperty(
                                    "stretched", false)); //$NON-NLS-1$
                    iconFigure.setConstrained(imageConstrained);
                    iconFigure.setStretched(imageStretched);
                    // Uses the 5-pixel margins set in initViewer, or empty insets when the
                    // property is absent.
                    Insets margins = (Insets) context.getProperty(
                            "org.fenbevo.ui.gallery.contentPaneMargins", //$NON-NLS-1$
                            new Insets());
                    iconFigure.setMargins(margins);
                }
    
            } else {
                iconFigure = (SizeableImageFigure) figures.get(0);
                iconsetFigure = (SizeableImageFigure) figures.get(1);
            }
    
            // Images are set on every call, both new and reused frames, so a frame reused for
            // another icon or after a selection change shows current images.
            iconFigure.setImage(getImage(icon));
            iconsetFigure.setImage(getIconsetImage(icon));
            return contentPane;
        }

        /**
         * Returns the dropdown image only for the first selected icon and only while the iconset
         * entrance is enabled; null leaves the corner figure empty. The image comes from the
         * local resource manager and is released with the control.
         */
        private Image getIconsetImage(Icon icon) {
            // The selection is read at decoration time; the listener in initViewer calls update on
            // each selection change, so the corner image moves to the newly selected icon.
            ISelection selection = getSelection();
            if (selection instanceof IStructuredSelection
                    && hasIconsetEntrance()) {
                if (icon
                        .equals(((IStructuredSelection) selection)
                                .getFirstElement())) {
    
                    return (Image) localResourceManager.get(
                            IconfinderActivator
                                    .createImageDescriptor(Iconset_Dropdown_Image));
                }
            }
            return null;
        }

    }

    /**
     * Hit-tests the corner image of a frame on mouse down and starts a further search for the
     * MORE_ICON entry, then lets the gallery tool handle selection as usual.
     */
    private class IconfinderSelectTool extends GallerySelectTool {

        /**
         * Side length of the square hit area in the frame's bottom-right corner.
         */
        private static final int RIGHT_BOTTOM_IMAGE_SIZE = 20;

        @Override
        protected boolean handleMouseDown(
                org.fenbevo.gef.event.MouseEvent me) {
            IPart target = me.target;
            Object model = target.getModel();
            if (target instanceof FramePart) {

                FramePart targetFrame = ((FramePart) me.target);
                Rectangle bounds = targetFrame.getFigure().getBounds();
                // For frame bounds x=100, y=50, width=80, height=80 the hit square starts at (160,
                // 110) and covers up to (180, 130).
                int x = bounds.x + bounds.width - RIGHT_BOTTOM_IMAGE_SIZE;
                int y = bounds.y + bounds.height - RIGHT_BOTTOM_IMAGE_SIZE;
                Rectangle rect = new Rectangle(x, y, RIGHT_BOTTOM_IMAGE_SIZE,
                        RIGHT_BOTTOM_IMAGE_SIZE);
                boolean hiting = rect.contains(getCursorPosition());
                // The hit only counts for icon frames and only while the iconset entrance is
                // enabled; otherwise the click is a normal selection.
                if (model instanceof Icon && hasIconsetEntrance() && hiting) {

                    // the iconset dropdown was hit; the dialog is opened by the control's mouse listener
                    showIconsetDialog = true;

                } else if (MORE_ICON.equals(model)
                        && !iconfinderContainer.isLoading()) {

                    // load more icons
                    iconfinderContainer.moreSearch();

                }

            }
            // The parent tool runs in every case, so a corner hit also selects the clicked icon,
            // which the control's mouse listener then reads as the first selected element.
            return super.handleMouseDown(me);
        }

    }

    /**
     * Sentinel element placed among the gallery elements to stand for the load-more entry; matched
     * by equals in the select tool.
     */
    public static final Object MORE_ICON = "MORE_ICON"; //$NON-NLS-1$

    private static final String Iconset_Dropdown_Image = "/image/dropdowniconset.png"; //$NON-NLS-1$

    /**
     * Set by the select tool on a corner hit and cleared by the control's mouse listener before it
     * opens the dialog.
     */
    private boolean showIconsetDialog = false;

    /**
     * Controls both whether the corner image is shown and whether clicks on it are detected.
     */
    private boolean hasIconsetEntrance = false;

    private IconfinderContainer iconfinderContainer;

    private LocalResourceManager localResourceManager;

    public IconfinderViewer(final IconfinderContainer iconfinderContainer,
            Composite container) {
        this.iconfinderContainer = iconfinderContainer;
        // The edit domain, properties and providers must exist before createControl builds the
        // control.
        initViewer();
        Control control = createControl(container);
        // Ties images and colors created for frames to the control's lifetime, so they are freed
        // when it is disposed.
        localResourceManager = new LocalResourceManager(
                JFaceResources.getResources(), control);
        createDragSource(control);

        control.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                ISelection selection = getSelection();
                if (selection instanceof IStructuredSelection) {
                    Object element = ((IStructuredSelection) selection)
                            .getFirstElement();
                    if (element instanceof Icon) {
                        Icon icon = (Icon) element;
                        // Acts only when the select tool flagged a corner hit; the flag is reset
                        // first so a later plain click does not reopen the dialog.
                        if (showIconsetDialog) {
                            VerifyUI20141031.getUsageDataCollector().trackEvent(
                                    "Iconfinder", //$NON-NLS-1$
                                    "SearchIconSet");     //$NON-NLS-1$
                            showIconsetDialog = false;

                            IconsetDialog iconsetDialog = new IconsetDialog(
                                    getControl().getShell(),
                                    iconfinderContainer, icon);
                            // Places the dialog 20 pixels below the click point, converted from
                            // canvas coordinates to display coordinates.
                            Point point = getCanvas().toDisplay(
                                    new Point(e.x, e.y + 20));
                            iconsetDialog.open(point);
                            // The iconset request is made after the dialog opens, for the same
                            // icon and search session.
                            IconfinderCore.getInstance().requestIconsetBy(icon,
                                    iconfinderContainer
                                            .getSearchIconSessionId(), false);
                        }
                    }

                }
            }
        });
    }

    /**
     * Sets up the gallery before its control exists: installs the custom select tool, keyboard
     * navigation policy, layout and frame properties, and the two providers.
     */
    private void initViewer() {
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", new IconfinderSelectTool()); //$NON-NLS-1$
        editDomain.installEditPolicy(
                "org.fenbevo.ui.gallery.editPolicy.navigable", //$NON-NLS-1$
                new GalleryNavigablePolicy());
        setEditDomain(editDomain);

        Properties properties = getProperties();
        properties.set("org.fenbevo.ui.gallery.hideTitle", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.horizontal", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.singleClickToOpen", Boolean.FALSE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.solidFrames", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.flatFrames", Boolean.TRUE); //$NON-NLS-1$
        properties.set("constrained", Boolean.TRUE); //$NON-NLS-1$
        properties.set("stretched", Boolean.FALSE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.layout", //$NON-NLS-1$
                new GalleryLayout(1, 1, 1, 1, new Insets(0)));
        // Read by the frame content layout to give every frame 70x70 content plus the container
        // insets.
        properties.set("org.fenbevo.ui.gallery.frameContentSize", //$NON-NLS-1$
                new Dimension(70, 70));
        properties.set("org.fenbevo.ui.gallery.contentPaneMargins", //$NON-NLS-1$
                new Insets(5));

        properties.set("org.fenbevo.ui.gallery.customDecorateContentPane", true); //$NON-NLS-1$

        // A redraw on every selection change is needed because the corner image depends on which
        // icon is selected first.
        this.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                update();
            }
        });

        setContentProvider(new IconfinderContentProvider());

        setLabelProvider(new IconfinderLabelProvider());
    }

    /**
     * Lets selected icons be dragged out as copies through the iconfinder transfer type.
     */
    private void createDragSource(Control control) {
        final DragSource dragSource = new DragSource(control, DND.DROP_COPY);
        // The drag source is disposed together with the control.
        control.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                dragSource.dispose();
            }
        });

        dragSource.setTransfer(new Transfer[] {
                IconfinderIconTransfer.getInstance(), });

        dragSource.addDragListener(new DragSourceListener() {

            Icon[] selectedIcons;

            // Captures the selection once at drag start and cancels the drag when no icon is
            // selected, for example when only MORE_ICON is selected.
            public void dragStart(DragSourceEvent event) {
                selectedIcons = getSelectedIcons();
                if (selectedIcons.length == 0)
                    event.doit = false;
            }

            private Icon[] getSelectedIcons() {
                List<Icon> icons = new ArrayList<Icon>();
                ISelection selection = getSelection();
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) selection;
                    for (Object o : ss.toList()) {
                        if (o instanceof Icon) {
                            // A usage event is recorded for each icon in the selection each time a
                            // drag starts, whether or not the drop completes.
                            VerifyUI20141031
                                            .getUsageDataCollector()
                                            .trackEvent(
                                                    "Iconfinder", //$NON-NLS-1$
                                                    "UseIcon"); //$NON-NLS-1$
                            icons.add((Icon) o);
                        }
                    }
                }
                // Non-icon elements are skipped, so the array holds only Icon objects and may be
                // empty.
                return icons.toArray(new Icon[icons.size()]);
            }

            public void dragSetData(DragSourceEvent event) {
                // Supplies the icons captured at drag start, not the selection at drop time.
                event.data = selectedIcons;
            }

            public void dragFinished(DragSourceEvent event) {
                // Clears the captured icons after the drag, whether it succeeded or not.
                selectedIcons = null;
            }
        });
    }

    /**
     * Takes effect at the next decoration and the next mouse down; frames already drawn keep their
     * corner image until updated.
     */
    public void setIconsetEntrance(boolean showIconsetEntrance) {
        this.hasIconsetEntrance = showIconsetEntrance;

    }

    private boolean hasIconsetEntrance() {
        return this.hasIconsetEntrance;
    }

    @Override
    protected Viewport getViewport() {
        return super.getViewport();
    }
}
