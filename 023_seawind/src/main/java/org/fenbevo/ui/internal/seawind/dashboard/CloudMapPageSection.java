/*
 * Shows the workbooks of one cloud folder as a wrapping, horizontal gallery of fixed-size frames,
 * with selection, in-place renaming and opening. The constructor builds the viewer control at
 * once, so the edit domain, filters and listeners are in place before setInput fills the gallery.
 * setInput maps the folder's files to the library's workbook refs by comparing each file
 * identifier with the ID taken from each ref's URI. A rename Runnable is stored on the parent
 * shell under a fixed key so that code holding the shell can start title editing here; setInput
 * stores it again and viewer disposal clears it. Renames go to the plug-in library, and opens go
 * to OpenCloudWorkbooksHandler only for refs that still exist.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.ui.internal.SpaceCollaborativeEngine;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.gallery.FramePart;
import org.fenbevo.ui.gallery.GalleryEditTool;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.dashboard.CloudMapCollectionPage.CloudMapGalleryPartFactory;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.internal.seawind.handlers.OpenCloudWorkbooksHandler;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.texteditor.FloatingTextEditor;

public class CloudMapPageSection {

    /**
     * Width in pixels of each frame's content area. Together with FRAME_HEIGHT it is stored as the
     * frameContentSize property, which the name edit tool also reads to size its editor.
     */
    private static final int FRAME_WIDTH = 210;

    private static final int FRAME_HEIGHT = 130;

    /**
     * Hex color of the one-pixel border around each frame's content pane. It is turned into an SWT
     * Color through this section's resource manager.
     */
    private static final String COLOR_CONTENT_BORDER = "#cccccc"; //$NON-NLS-1$

    private IDashboardContext context;
    private SeawindLibrary library;
    private GalleryViewer viewer;

    /**
     * Created in doCreateControl with the parent composite as owner, so colors it allocates are
     * released when that composite is disposed.
     */
    private ResourceManager resources;
    private Control control;

    private SpaceCollaborativeEngine spaceCollaborativeEngine;

    /**
     * initRenameHelper puts this on the shell. Running it sends an edit request to the viewer's
     * edit domain.
     */
    private final Runnable renameHelper = new Runnable() {
        @Override
        public void run() {
            startEditing();
        }
    };

    /**
     * A press on a frame that is already selected keeps the default mouse-down handling, for
     * example so the title can be edited. Any other press, including one on empty space or on an
     * unselected frame, goes through selection handling instead.
     */
    private class CloudMapSelectTool extends GallerySelectTool {

        @Override
        protected boolean handleMouseDown(MouseEvent me) {
            FramePart targetFrame = findFrame(me.target);
            if (targetFrame != null && targetFrame.getFigure().isSelected()) {
                return super.handleMouseDown(me);
            }
            return handleSelectionOnMouseDown(me);
        }

        /**
         * Walks up the part tree from the part that was hit, so a press on a frame's child still
         * counts as that frame. Returns null when no ancestor is a FramePart.
         */
        private FramePart findFrame(IPart part) {
            while (part != null) {
                if (part instanceof FramePart)
                    return (FramePart) part;
                part = part.getParent();
            }
            return null;
        }

    }

    /**
     * Renames a workbook in place. The editor starts with the workbook's current name.
     */
    private static class CloudMapNameEditTool extends GalleryEditTool {

        @Override
        protected IDocument getTextContents(IPart source) {
            return new Document(((IWorkbookRef) source.getModel()).getName());
        }

        @Override
        protected void handleTextModified(IPart source, IDocument document) {

            if (source == null) {
                return;
            }

            String newName = document.get();
            // A null or empty result is ignored, so clearing the text and committing leaves the
            // name as it was.
            if (newName == null || "".equals(newName)) { //$NON-NLS-1$
                return;
            }

            IWorkbookRef editable = (IWorkbookRef) source.getModel();
            if (editable == null) {
                return;
            }

            // The rename goes through the plug-in-wide library from SeawindUIPlugin, not this
            // section's library field, and is keyed by the workbook URI.
            SeawindUIPlugin.getSeawindLibrary().renameWorkbookRef(
                    editable.getURI(), newName);
        }

        @Override
        protected void hookEditor(FloatingTextEditor editor) {
            super.hookEditor(editor);
            // Sets the floating editor's preferred width to the frame content width, 210 with the
            // values set in doCreateControl, so the editor matches the frame. If the property is
            // absent, the helper keeps its default width.
            Dimension frameSize = (Dimension) getTargetViewer().getProperties()
                    .get("org.fenbevo.ui.gallery.frameContentSize"); //$NON-NLS-1$
            if (frameSize != null) {
                getHelper().setPrefWidth(frameSize.width);
            }
        }

    }

    public CloudMapPageSection(IDashboardContext context,
            SeawindLibrary library, Composite parent,
            SpaceCollaborativeEngine spaceCollaborativeEngine) {
        this.context = context;
        this.library = library;
        this.viewer = new GalleryViewer();
        this.spaceCollaborativeEngine = spaceCollaborativeEngine;
        // doCreateControl reads context and spaceCollaborativeEngine, so it must run after those
        // fields are assigned.
        this.control = doCreateControl(parent);
    }

    private Control doCreateControl(Composite parent) {
        resources = new LocalResourceManager(JFaceResources.getResources(),
                parent);

        // Set viewer properties
        Properties properties = viewer.getProperties();
        // Frames flow horizontally and wrap into rows, with titles below them. A single click only
        // selects, so opening goes through the open listener below.
        properties.set("org.fenbevo.ui.gallery.horizontal", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.titlePlacement", //$NON-NLS-1$
                GalleryViewer.TITLE_BOTTOM);
        properties.set("org.fenbevo.ui.gallery.singleClickToOpen", //$NON-NLS-1$
                Boolean.FALSE);
        properties.set("org.fenbevo.ui.gallery.solidFrames", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.flatFrames", true); //$NON-NLS-1$
        properties.set("constrained", true);
        properties.set("stretched", true);
        // The Insets follow draw2d order, giving 10 px top, 65 px left, 20 px bottom and 65 px
        // right around the gallery.
        properties.set("org.fenbevo.ui.gallery.layout", //$NON-NLS-1$
                new GalleryLayout(1, 1, 30, 0, new Insets(10, 65, 20, 65)));
        properties.set("org.fenbevo.ui.gallery.frameContentSize", //$NON-NLS-1$
                new Dimension(FRAME_WIDTH, FRAME_HEIGHT));
        properties.set("org.fenbevo.ui.gallery.customDecorateContentPane", //$NON-NLS-1$
                true);
        properties.set("org.fenbevo.ui.gallery.contentPaneBorderWidth", 1); //$NON-NLS-1$
        // The border color comes from the resource manager, so it stays valid for as long as the
        // parent composite lives.
        properties.set("org.fenbevo.ui.gallery.contentPaneBorderColor", //$NON-NLS-1$
                (Color) resources
                        .get(ColorUtils.toDescriptor(COLOR_CONTENT_BORDER)));

        properties.set(
                "org.fenbevo.ui.gallery.contentPaneSpaceCollaborativeEngine", //$NON-NLS-1$
                spaceCollaborativeEngine);
        // Edit domain
        EditDomain editDomain = new EditDomain();
        // Both custom tools are installed before the domain is handed to the viewer.
        editDomain.installTool("select tool", new CloudMapSelectTool()); //$NON-NLS-1$
        editDomain.installTool("edit tool", new CloudMapNameEditTool()); //$NON-NLS-1$
        viewer.setEditDomain(editDomain);

        // Title editing is allowed when the element itself, or the model of a part, adapts to
        // IWorkbookRef. Anything else is refused.
        viewer.setTitleEditingApprover(new IFilter() {

            @Override
            public boolean select(Object toTest) {
                IWorkbookRef workbookRef = (IWorkbookRef) SeawindUIPlugin
                        .getAdapter(toTest, IWorkbookRef.class);
                if (workbookRef != null) {
                    return true;
                }
                if (toTest instanceof IPart) {
                    workbookRef = (IWorkbookRef) SeawindUIPlugin
                            .getAdapter(((IPart) toTest).getModel(),
                                    IWorkbookRef.class);
                    if (workbookRef != null) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Register open listener
        viewer.addOpenListener(new IOpenListener() {
            @Override
            public void open(OpenEvent event) {

                ISelection selection = event.getSelection();
                if (!(selection instanceof IStructuredSelection)) {
                    return;
                }
                Object element = ((IStructuredSelection) selection)
                        .getFirstElement();

                // An element that fails canOperateMenu clears the selection instead of opening.
                // This covers a workbook ref that no longer exists, a non-empty folder whose first
                // mapped workbook fails the check, and any other type.
                if (!canOperateMenu(element)) {
                    event.getViewer().setSelection(null);
                    return;
                }

                // openSelectedMap checks the selection again and opens only an existing
                // IWorkbookRef. A folder that passed canOperateMenu is not opened there.
                openSelectedMap(event.getSelection());
            }
        });

        // Initialize control
        Control viewerControl = viewer.createControl(parent);
        // Copies the parent's colors so the gallery blends into the dashboard page.
        viewerControl.setBackground(parent.getBackground());
        viewerControl.setForeground(parent.getForeground());
        viewerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));

        // ArrayContentProvider turns each element of the input list into one gallery item. The
        // part factory comes from CloudMapCollectionPage.
        viewer.setPartFactory(new CloudMapGalleryPartFactory());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new CloudMapLabelProvider(viewerControl));
        context.registerContextMenu(viewerControl,
                "org.fenbevo.ui.popup.dashboard.cloud.mapCollection"); //$NON-NLS-1$

        // The shell holds the rename Runnable under this key. Disposing the viewer clears it, if it
        // is still this section's, so the shell no longer points at this section. The shell may
        // already be disposed by then, hence the check.
        final Shell shellForRenameHelper = initRenameHelper(parent);

        viewerControl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (!shellForRenameHelper.isDisposed()
                        && shellForRenameHelper.getData(
                                "org.fenbevo.ui.seawind.dashboard.renameMapHelper") == renameHelper) {
                    shellForRenameHelper.setData(
                            "org.fenbevo.ui.seawind.dashboard.renameMapHelper",
                            null);
                }
            }
        });

        return viewerControl;
    }

    /**
     * Only SeawindWorkbookRef and SeawindFolder can pass. Any other type returns false.
     */
    private boolean canOperateMenu(Object element) {

        if (element instanceof SeawindWorkbookRef) {
            return canSeawindWorkookOperate((SeawindWorkbookRef) element);
        }
        if (element instanceof SeawindFolder) {
            return canSeawindFolderOperate((SeawindFolder) element);
        }

        return false;
    }

    private boolean canSeawindWorkookOperate(SeawindWorkbookRef workbook) {
        return workbook.exists();
    }

    /**
     * An empty folder passes. Otherwise only the first workbook ref mapped from the folder's files
     * decides, checked recursively through canOperateMenu. A non-empty folder whose files match no
     * library ref returns false. Example: if a folder holds files A and B and only B maps to a
     * ref, the result rests on whether B's ref exists.
     */
    private boolean canSeawindFolderOperate(SeawindFolder folder) {

        if (folder.isEmpty())
            return true;

        List<IWorkbookRef> elements = getInput(folder);
        Iterator<IWorkbookRef> iterator = elements.iterator();
        if (iterator.hasNext()) {
            Object obj = iterator.next();
            return canOperateMenu(obj);
        }
        return false;

    }

    /**
     * Replaces whatever is stored on the shell under the shared key with this section's helper.
     * Returns the shell so the dispose listener can check the key and clear it later.
     */
    private Shell initRenameHelper(Composite parent) {
        // renameMapHelper
        final Shell shellForRenameHelper = parent.getShell();
        shellForRenameHelper
                .setData("org.fenbevo.ui.seawind.dashboard.renameMapHelper",
                        renameHelper);

        return shellForRenameHelper;

    }

    /**
     * Replaces the gallery content with the refs mapped from the folder. Lays out the parent
     * deeply so that wrapped rows resize, then stores this section's rename helper on the shell
     * again.
     */
    public void setInput(SeawindFolder folder) {
        List<IWorkbookRef> input = getInput(folder);
        viewer.setInput(input);
        viewer.getControl().getParent().layout(true, true);
        initRenameHelper(viewer.getControl().getParent());
    }

    /**
     * For each file, takes the first library ref whose URI yields the file's identifier. Files
     * with no match are dropped, and the result follows the set's iteration order. Each file scans
     * all refs, so the cost is the number of files times the number of refs.
     */
    private List<IWorkbookRef> getInput(SeawindFolder folder) {
        List<IWorkbookRef> input = new ArrayList<>();
        Collection<IWorkbookRef> workbookRefs = library.getWorkbookRefs();

        Set<SeawindFile> files = folder.getFiles();

        nextFile: for (SeawindFile file : files) {
            String identifier = file.getIdentifier();
            for (IWorkbookRef workbookRef : workbookRefs) {
                if (identifier
                        .equals(URIUtils.getWorkbookIdFromURI(
                                workbookRef.getURI()))) {
                    input.add(workbookRef);
                    // The labelled continue moves on after the first match, so one file never adds
                    // two refs, even when several refs share the same ID.
                    continue nextFile;
                }
            }
        }

        return input;
    }

    private void startEditing() {
        if (viewer == null)
            return;

        EditDomain domain = viewer.getEditDomain();
        // Sends an "edit" request to the edit domain, with the viewer as its argument.
        domain.handleRequest("edit", viewer); //$NON-NLS-1$
    }

    private void openSelectedMap(ISelection selection) {
        if (!(selection instanceof IStructuredSelection))
            return;
        Object element = ((IStructuredSelection) selection).getFirstElement();
        if (!(element instanceof IWorkbookRef))
            return;
        IWorkbookRef workbookRef = (IWorkbookRef) element;
        if (!workbookRef.exists())
            return;

        OpenCloudWorkbooksHandler.openFile(workbookRef.getURI());
    }

    public Control getControl() {
        return control;
    }

    public GalleryViewer getViewer() {
        return viewer;
    }

    /**
     * Returns the viewer itself when the requested type is assignable from the viewer's class.
     * Otherwise it returns whatever the viewer adapts to, or null if neither applies.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        if (viewer != null) {
            if (adapter.isAssignableFrom(viewer.getClass()))
                return adapter.cast(viewer);
            T obj = (T) viewer.getAdapter(adapter);
            if (obj != null)
                return obj;
        }
        return null;
    }

}
