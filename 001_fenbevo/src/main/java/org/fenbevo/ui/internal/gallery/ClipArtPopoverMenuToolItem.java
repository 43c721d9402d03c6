/*
 * Builds the clip art popover for a toolbar item. The popover holds a wrapping gallery of items
 * from the local group whose symbolic name is "Office", a separator line, and two hyperlinks that
 * open the clip art model part page and the clip art resource manager page. The popover opens only
 * through VerifyUI20141031.runAction20141031, whose Runnable then shows the inherited popover.
 * Opening a gallery item (single click, by the viewer's property) or dragging items both turn the
 * selection into file paths. Opening sends the paths as an "add_image" request to the active page
 * of the active graphical editor. Dragging offers them as a copy-only FileTransfer.
 */
package org.fenbevo.ui.internal.gallery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.core.internal.gallery.DownloadedGalleryItem;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryItem;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.popover.PopoverMenuToolItem;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.viewers.ImageCachedLabelProvider;

public class ClipArtPopoverMenuToolItem extends PopoverMenuToolItem {

    /**
     * Upper bound per Office group: getInput copies indices 0 to 19 only where they exist, so a
     * group of 8 items yields 8.
     */
    private static final int GALLERY_ITEM_NUM = 20;

    /**
     * Labels groups by their name and gives items an image decoded from their URL in createImage;
     * other text comes from ImageCachedLabelProvider.
     */
    static class GalleryLabelProvider extends ImageCachedLabelProvider {

        public String getText(Object element) {
            if (element instanceof IGalleryGroup)
                return ((IGalleryGroup) element).getName();
            else
                return super.getText(element);
        }

        @Override
        protected Image createImage(Object element) {
            // Only gallery items with a URL get an image; groups, other elements and items without
            // a URL get null.
            if (element instanceof IGalleryItem) {
                URL url = ((IGalleryItem) element).getURL();
                if (url != null) {
                    try {
                        InputStream stream = url.openStream();
                        try {
                            // Display.getCurrent() is null off the UI thread, so this decoding has
                            // to run on the UI thread.
                            return new Image(Display.getCurrent(), stream);
                        } finally {
                            // Closing in finally releases the stream whether decoding returns or
                            // throws.
                            stream.close();
                        }
                    } catch (IOException e) {
                        // A read failure is logged with the URL and falls through to return null,
                        // so that item simply shows no image.
                        GalleryPlugin.log(e,
                                "Failed to read image data from URL: " //$NON-NLS-1$
                                        + url.toExternalForm());
                    }

                }
            }
            return null;
        }
    }

    // The popover is only shown once the feature check has passed.
    @Override
    protected void showExtensionControl(final Rectangle itemBoundsToDisplay) {
        // Passes the key "ClipArtPopover", the localized clip art name and 7 as they stand. The
        // Runnable reaches the inherited popover only through showExtensionShell.
        VerifyUI20141031.runAction20141031("ClipArtPopover", Messages.ClipArtPopover_ClipArt_name, 7, new Runnable() { 
            @Override
            public void run() {
                showExtensionShell(itemBoundsToDisplay);
            }
        }, null);
    }
    
    /**
     * The Runnable cannot call showExtensionControl directly: that would re-enter the override and
     * start the check again. This helper calls the base class version instead.
     */
    private void showExtensionShell(
            Rectangle itemBoundsToDisplay) {
        super.showExtensionControl(itemBoundsToDisplay);
    }

    /**
     * Adds content into the container built by the base class; the cast relies on that being a
     * Composite. The single-column GridLayout stacks the children top to bottom in call order:
     * gallery, separator, links.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite mainContainer = (Composite) super.createContents(parent);

        Composite contentContainer = new Composite(mainContainer, SWT.NONE);
        // Every nested composite copies its parent's background, so the popover reads as one
        // surface.
        contentContainer.setBackground(contentContainer.getParent()
                .getBackground());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        contentContainer.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // No outer margins here, because each section sets its own margins; 5 pixels separate the
        // sections.
        layout.verticalSpacing = 5;
        contentContainer.setLayout(layout);

        createGalleryContainer(contentContainer);
        createSeperator(contentContainer);
        createHyperlinks(contentContainer);

        return mainContainer;
    }

    private void createGalleryContainer(Composite parent) {
        
        Composite galleryContainer = new Composite(parent, SWT.NONE);
        galleryContainer.setBackground(galleryContainer.getParent()
                .getBackground());
        // Fills the width but not extra height, so the gallery keeps its preferred height.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        galleryContainer.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 1;
        layout.marginHeight = 5;
        // GridLayout adds marginTop to marginHeight, giving 10 pixels above the gallery and 5
        // below.
        layout.marginTop = 5;
        galleryContainer.setLayout(layout);

        createGalleryViewer(galleryContainer);
    }

    private void createGalleryViewer(Composite parent) {
        // Each popover builds its own viewer and EditDomain, with GallerySelectTool installed
        // under "select tool".
        GalleryViewer galleryViewer = new GalleryViewer();
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", //$NON-NLS-1$
                new GallerySelectTool());
        galleryViewer.setEditDomain(editDomain);

        // Viewer behaviour is set through string-keyed properties before the control is created:
        // wrapping horizontal rows of flat, solid, untitled 46x46 frames that open on a single
        // click.
        Properties properties = galleryViewer.getProperties();
        properties.set("org.fenbevo.ui.gallery.horizontal", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.flatFrames", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.solidFrames", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.hideTitle", Boolean.TRUE); //$NON-NLS-1$
        properties.set("constrained", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.frameContentSize", new Dimension(46, //$NON-NLS-1$
                46));
        
        properties.set("org.fenbevo.ui.gallery.layout", new GalleryLayout( //$NON-NLS-1$
                SWT.NULL, SWT.NULL, 1, 1, new Insets(0)));
        properties.set("org.fenbevo.ui.gallery.singleClickToOpen", true); //$NON-NLS-1$

        Control control = galleryViewer.createControl(parent);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The 320-pixel width hint is the width the wrapping rows fill.
        gd.widthHint = 320;
        control.setLayoutData(gd);

        // The label provider is set before setInput, so the first rendering already has names and
        // images.
        galleryViewer.setLabelProvider(new GalleryLabelProvider());

        galleryViewer.setInput(getInput());

        // Drag support needs the viewer's control, so it is attached after createControl.
        createDragSource(galleryViewer);

        galleryViewer.addOpenListener(new IOpenListener() {
            
            @Override
            public void open(OpenEvent event) {
                // insertImage ignores the event unless the selection holds local or downloaded
                // items.
                insertImage(event.getSelection());
            }
        });
    }
    
    /**
     * Draws a one-pixel horizontal rule, inset 15 pixels on each side to line up with the
     * hyperlink margins below.
     */
    private void createSeperator(Composite parent){
        Composite composite = new Composite(parent,SWT.NONE);
        composite.setBackground(composite.getParent().getBackground());
        GridData gd = new GridData(SWT.FILL,GridData.CENTER,true,false);
        composite.setLayoutData(gd);
        GridLayout layout = new GridLayout(1,false);
        layout.marginWidth = 15;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        
        Composite seperator = new Composite(composite,SWT.NONE);
        // The LocalResourceManager is owned by composite, so the colour it creates is released
        // when that composite is disposed.
        seperator.setBackground(new LocalResourceManager(JFaceResources
                .getResources(), composite).createColor(ColorUtils
                        .toRGB("#cbcbcb"))); //$NON-NLS-1$
        GridData gd2 = new GridData(SWT.FILL,SWT.CENTER,true,false);
        // heightHint 1 turns this empty composite into a one-pixel line that shows only its
        // background.
        gd2.heightHint = 1;
        seperator.setLayoutData(gd2);
        seperator.setLayout(new GridLayout());
    }

    private void createHyperlinks(Composite parent) {
        Composite hyperlinkContainer = new Composite(parent, SWT.NONE);
        hyperlinkContainer.setBackground(hyperlinkContainer.getParent()
                .getBackground());
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        hyperlinkContainer.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 15;
        layout.marginHeight = 5;
        // marginHeight 5 plus marginBottom 5 leaves 10 pixels below the links and 5 above them.
        layout.marginBottom = 5;
        layout.verticalSpacing = 4;
        hyperlinkContainer.setLayout(layout);

        createMoreClipArtHyperlink(hyperlinkContainer);
        createManageClipArtHyperlink(hyperlinkContainer);
    }

    private void createMoreClipArtHyperlink(Composite parent) {
        Hyperlink hyperlink = createHyperlink(parent,
                Messages.ClipArtPopover_MoreClipArt_label);

        hyperlink.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Asks E4Utils.showPart to show the image model part on its clip art page; the
                // right-hand stack id is the last argument.
                E4Utils.showPart(
                        "org.fenbevo.ui.command.showModelPart", //$NON-NLS-1$
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                        "org.fenbevo.ui.modelPart.image", //$NON-NLS-1$
                        "org.fenbevo.ui.modelPart.image.pages.clipArt", //$NON-NLS-1$
                        "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
            }
        });
    }

    private void createManageClipArtHyperlink(Composite parent) {
        Hyperlink hyperlink = createHyperlink(parent,
                Messages.ClipArtPopover_ManageClipArt_label);

        hyperlink.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Same route for the resource manager dialog part, opened on its clip art page,
                // with no stack id.
                E4Utils.showPart(
                        "org.fenbevo.ui.command.showDialogPart", //$NON-NLS-1$
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                        "org.fenbevo.ui.dialogPart.resourceManager", //$NON-NLS-1$
                        "org.fenbevo.ui.dialogPart.resourceManager.clipArt", null); //$NON-NLS-1$
            }
        });
    }

    /**
     * Shared styling for both links: left-aligned, not underlined, on the parent's background.
     */
    private Hyperlink createHyperlink(Composite parent, String text) {
        Hyperlink hyperlink = new Hyperlink(parent, SWT.SINGLE);
        hyperlink.setBackground(hyperlink.getParent().getBackground());
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        hyperlink.setLayoutData(gd);
        hyperlink.setUnderlined(false);
        hyperlink.setText(text);
        return hyperlink;
    }

    /**
     * Each local group whose symbolic name equals "Office" adds its first GALLERY_ITEM_NUM items
     * in order. Two such groups would each add theirs, giving up to 40 items. Non-local groups are
     * skipped whatever their name.
     */
    private List<IGalleryItem> getInput() {
        List<IGalleryItem> list = new ArrayList<IGalleryItem>();
        List<IGalleryGroup> groups = GalleryCore.getInstance()
                .getGalleryGroups();
        for (IGalleryGroup group : groups) {
            if (group instanceof LocalGalleryGroup
                    && group.getSymbolicName().equals(
                            "Office")) { //$NON-NLS-1$
                for (int i = 0; i < GALLERY_ITEM_NUM; i++) {
                    // Guards against groups smaller than the limit: a group of 8 gives indices 0
                    // to 7, and the remaining loop passes add nothing.
                    if (i < group.getItems().size()) {
                        list.add(group.getItems().get(i));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Static, so it needs no popover instance. It turns an opened selection into file paths and
     * hands them to the active editor page.
     */
    static void insertImage(ISelection selection) {
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }

        IStructuredSelection ss = (IStructuredSelection) selection;
        List<String> paths = new ArrayList<String>(ss.size());
        // A local item gives its file's absolute path and a downloaded item its stored path; any
        // other element adds nothing.
        for (Object o : ss.toArray()) {
            if (o instanceof LocalGalleryItem) {
                paths.add(((LocalGalleryItem) o).getFile().getAbsolutePath());
            }
            if (o instanceof DownloadedGalleryItem) {
                paths.add(((DownloadedGalleryItem) o).getPath());
            }
        }

        // With no usable paths no request is sent, so opening a group or an empty selection does
        // nothing.
        if (paths.isEmpty())
            return;

        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        // The paths go out only when the active editor is an IGraphicalEditor with an active page;
        // otherwise they are dropped without notice.
        if (editor instanceof IGraphicalEditor) {
            IGraphicalEditorPage page = ((IGraphicalEditor) editor)
                    .getActivePageInstance();
            if (page != null) {
                // The request goes through the page's own EditDomain with its viewer attached, and
                // carries the paths as a String array under "paths".
                page.getEditDomain().handleRequest(
                        new Request("add_image") //$NON-NLS-1$
                                .setViewer(page.getViewer()).setParameter(
                                        "paths", paths.toArray(new String[paths.size()]))); //$NON-NLS-1$
            }
        }
    }

    /**
     * Makes the gallery control a copy-only file drag source. The selection is read when the drag
     * starts and handed to the drop target later.
     */
    static void createDragSource(final GalleryViewer viewer) {
        Control control = viewer.getControl();
        final DragSource dragSource = new DragSource(control, DND.DROP_COPY);
        // The drag source is disposed together with the control, so it lives exactly as long as
        // the gallery.
        control.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                dragSource.dispose();
            }
        });
        dragSource.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dragSource.addDragListener(new DragSourceListener() {

            // Holds the paths captured in dragStart until dragSetData delivers them; each new drag
            // overwrites them.
            String[] sourceFiles;

            public void dragStart(DragSourceEvent event) {
                sourceFiles = getSelectedFiles();
                // An empty result cancels the drag, for example when nothing or only a group is
                // selected.
                if (sourceFiles.length == 0)
                    event.doit = false;
            }

            // Uses the same mapping as insertImage. A selection that is not structured yields an
            // empty array.
            private String[] getSelectedFiles() {
                ISelection selection = viewer.getSelection();
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) selection;
                    List<String> files = new ArrayList<String>(ss.size());
                    for (Object o : ss.toList()) {
                        if (o instanceof LocalGalleryItem) {
                            files.add(((LocalGalleryItem) o).getFile()
                                    .getAbsolutePath());
                        }
                        if (o instanceof DownloadedGalleryItem) {
                            files.add(((DownloadedGalleryItem) o).getPath());
                        }
                    }
                    return files.toArray(new String[files.size()]);
                }
                return new String[0];
            }

            public void dragSetData(DragSourceEvent event) {
                // Hands over the array captured at drag start rather than re-reading the
                // selection, so the dropped files match what was selected then.
                event.data = sourceFiles;
            }

            // Nothing to clean up, because a copy leaves the gallery unchanged.
            public void dragFinished(DragSourceEvent event) {
            }
        });
    }
}
