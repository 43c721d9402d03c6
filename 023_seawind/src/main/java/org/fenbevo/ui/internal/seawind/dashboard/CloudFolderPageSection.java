/*
 * Shows the subfolders of a cloud folder as a wrapping, horizontal gallery of frames on the
 * dashboard. Each frame has a folder icon, a shortened title, an item-count subtitle and a
 * sync-state icon. The constructor builds and configures the viewer and attaches a library
 * listener, which is removed again when the control is disposed. setInput loads the subfolders and
 * hides the gallery when there are none. Opening a frame changes the library's current folder
 * path. Title edits rename the folder through the library. A Runnable stored on the shell under a
 * fixed key lets other code start title editing in this section.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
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
import org.fenbevo.ui.gallery.IDecorationContext;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.dashboard.CloudMapCollectionPage.CloudMapGalleryPartFactory;
import org.fenbevo.ui.internal.seawind.ISeawindLibraryListener;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindLibraryEvent;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.texteditor.FloatingTextEditor;

public class CloudFolderPageSection {

    /**
     * Pixel size of each frame's content area, passed as the frameContentSize property. hookEditor
     * also reads that property's width as the floating title editor's preferred width.
     */
    private static final int FRAME_WIDTH = 210;

    private static final int FRAME_HEIGHT = 91;

    /**
     * Hex color string turned into an SWT color through the resource manager and used for the
     * one-pixel content-pane border.
     */
    private static final String COLOR_CONTENT_BORDER = "#cccccc"; //$NON-NLS-1$

    private final IDashboardContext context;

    /**
     * Not final. The dispose listener checks it for null before removing the library listener.
     */
    private SeawindLibrary library;

    private final GalleryViewer viewer;

    private Control control;

    /**
     * Local resource manager bound to the parent composite, so the border color it creates is
     * released when the parent is disposed.
     */
    private ResourceManager resources;

    /**
     * Subfolders from the last setInput call. It stays null until then, which setSelection checks.
     */
    private Set<SeawindFolder> folders;

    private SpaceCollaborativeEngine spaceCollaborativeEngine;

    /**
     * The Runnable this section last stored on the shell. The dispose listener compares against it
     * by identity, so a runnable put there by another section is left alone.
     */
    private Runnable renameRunnable;

    /**
     * Order matters here: resources and spaceCollaborativeEngine must be assigned before
     * doCreateControl, because it puts the border color and the engine into the viewer properties.
     */
    public CloudFolderPageSection(IDashboardContext context,
            SeawindLibrary library, Composite parent,
            SpaceCollaborativeEngine spaceCollaborativeEngine) {
        this.context = context;
        this.library = library;
        this.spaceCollaborativeEngine = spaceCollaborativeEngine;
        this.resources = new LocalResourceManager(
                JFaceResources.getResources(), parent);
        this.viewer = new GalleryViewer();
        this.control = doCreateControl(parent);

        // Acts only on events of type 1 whose target is a SeawindFolder. It refreshes the gallery
        // and then selects that folder. Refreshing comes first so the folder is among the viewer's
        // elements when it is selected.
        final ISeawindLibraryListener listener = new ISeawindLibraryListener() {
            @Override
            public void handleSeawindLibraryEvent(SeawindLibraryEvent event) {
                if (event.getType() == 1
                        && event.getTarget() instanceof SeawindFolder) {
                    SeawindFolder file = (SeawindFolder) event.getTarget();
                    viewer.refresh();
                    viewer.setSelection(new StructuredSelection(file));
                }
            }
        };
        library.addLibraryListener(listener);
        // Detaches the library listener once the gallery control is gone, so later library events
        // no longer reach this viewer.
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (library != null) {
                    library.removeLibraryListener(listener);
                }
            }
        });
    }

    /**
     * All gallery properties, tools and filters are set up before viewer.createControl. The
     * providers and part factory are attached after it, and the resulting viewer control is
     * returned as the section's control.
     */
    private Control doCreateControl(Composite parent) {
        Properties properties = viewer.getProperties();
        properties.set("org.fenbevo.ui.gallery.horizontal", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.wrap", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.titlePlacement", //$NON-NLS-1$
                GalleryViewer.TITLE_BOTTOM);
        properties.set("org.fenbevo.ui.gallery.singleClickToOpen", false); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.solidFrames", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.flatFrames", true); //$NON-NLS-1$
        properties.set("constrained", true); //$NON-NLS-1$
        properties.set("stretched", true); //$NON-NLS-1$
        // Draw2d Insets take top, left, bottom, right. That gives 10 px above, 20 px below and 65
        // px on each side around the gallery.
        properties.set("org.fenbevo.ui.gallery.layout", new GalleryLayout(1, //$NON-NLS-1$
                1, 30, 0, new Insets(10, 65, 20, 65)));
        properties.set("org.fenbevo.ui.gallery.frameContentSize", new Dimension( //$NON-NLS-1$
                FRAME_WIDTH, FRAME_HEIGHT));

        properties.set("org.fenbevo.ui.gallery.customDecorateContentPane", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.contentPaneBorderWidth", 1); //$NON-NLS-1$
        properties
                .set("org.fenbevo.ui.gallery.contentPaneBorderColor", //$NON-NLS-1$
                        resources.get(ColorUtils
                                .toDescriptor(COLOR_CONTENT_BORDER)));

        properties
                .set("org.fenbevo.ui.gallery.contentPaneSpaceCollaborativeEngine", //$NON-NLS-1$
                        this.spaceCollaborativeEngine);

        // The select tool and the title edit tool are installed under these names. startEditing
        // later sends an "edit" request to this domain.
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", new CloudFolderSelectTool()); //$NON-NLS-1$
        editDomain.installTool("edit tool", new CloudFolderTitleEditTool()); //$NON-NLS-1$
        viewer.setEditDomain(editDomain);
        // Title editing is allowed when the element itself, or for a part its model, adapts to
        // SeawindFolder. Every other element is refused an inline editor.
        viewer.setTitleEditingApprover(new IFilter() {

            public boolean select(Object toTest) {
                SeawindFolder folder = SeawindUIPlugin.getAdapter(toTest,
                        SeawindFolder.class);
                if (folder != null)
                    return true;

                if (toTest instanceof IPart) {
                    folder = SeawindUIPlugin.getAdapter(
                            ((IPart) toTest).getModel(), SeawindFolder.class);
                    if (folder != null) {
                        return true;
                    }
                }
                return false;
            }

        });
        // Opening a frame, rather than selecting it, navigates into that folder through
        // openSelectedFolder.
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                openSelectedFolder(event.getSelection());
            }
        });

        // The control takes the parent's colors so it blends into the dashboard page. Its GridData
        // fills both directions but grabs only horizontal space, so its height stays at its
        // preferred size.
        Control viewerControl = viewer.createControl(parent);
        viewerControl.setBackground(parent.getBackground());
        viewerControl.setForeground(parent.getForeground());
        viewerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                false));
        viewer.setPartFactory(new CloudMapGalleryPartFactory());
        // ArrayContentProvider accepts the Set of folders passed by setInput as a collection of
        // elements.
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new CloudFolderLabelProvider(viewerControl,
                library));
        context.registerContextMenu(viewerControl,
                "org.fenbevo.ui.popup.dashboard.cloud.mapCollection"); //$NON-NLS-1$

        /*
         * Init rename folder helper
         */
        Shell shellForRenameHelper = initRenameHelper(parent);
        viewerControl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // The shell outlives this viewer, so this section's rename runnable is cleared
                // here, if it still holds the key, to keep it from calling into a disposed
                // section. The isDisposed check is needed because setData on a disposed shell
                // throws.
                if (!shellForRenameHelper.isDisposed()
                        && shellForRenameHelper.getData(
                                "org.fenbevo.ui.seawind.dashboard.renameFolderHelper") == renameRunnable) //$NON-NLS-1$
                    shellForRenameHelper.setData(
                            "org.fenbevo.ui.seawind.dashboard.renameFolderHelper", //$NON-NLS-1$
                            null);
            }
        });

        return viewerControl;
    }

    /**
     * Each call creates a fresh Runnable, stores it in renameRunnable and overwrites the shell's
     * rename key with it, so the last section to call owns the key. The dispose listener reads
     * renameRunnable when it runs, so it compares against the newest runnable.
     */
    private Shell initRenameHelper(Composite parent) {
        /*
         * Init rename folder helper
         */
        Shell shellForRenameHelper = parent.getShell();
        renameRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs startEditing on this section whenever another component fetches the
                // runnable from the shell data and calls it.
                CloudFolderPageSection.this.startEditing();
            }
        };
        shellForRenameHelper.setData(
                "org.fenbevo.ui.seawind.dashboard.renameFolderHelper", //$NON-NLS-1$
                renameRunnable);
        return shellForRenameHelper;
    }

    /**
     * The path must be non-null. Its subfolders replace the previous input. With 0 subfolders the
     * control is hidden and excluded, so GridLayout gives it no space; with 3 it is shown and laid
     * out. The GridData cast relies on the layout data set in doCreateControl.
     */
    public void setInput(SeawindFolder path) {
        folders = path.getFolders();
        viewer.setInput(folders);
        viewer.getControl().setVisible(folders.size() != 0);
        ((GridData) viewer.getControl().getLayoutData()).exclude = (folders
                .size() == 0);
        // Lays out the parent and all its descendants again so the change in visibility and
        // exclusion takes effect at once.
        viewer.getControl().getParent().layout(true, true);
        // Takes back the shell's rename key, in case another section stored its own runnable there
        // since this one was created.
        initRenameHelper(viewer.getControl().getParent());
    }

    /**
     * Passes an "edit" request with the viewer to the edit domain. The title edit tool installed
     * in doCreateControl handles that request.
     */
    private void startEditing() {
        if (viewer == null)
            return;
        EditDomain domain = viewer.getEditDomain();
        domain.handleRequest("edit", viewer); //$NON-NLS-1$
    }

    /**
     * Only the first element of a structured selection counts. Other selection types and
     * non-folder elements are ignored.
     */
    private void openSelectedFolder(ISelection selection) {
        if (!(selection instanceof IStructuredSelection))
            return;
        Object element = ((IStructuredSelection) selection).getFirstElement();
        if (!(element instanceof SeawindFolder))
            return;
        SeawindFolder folder = (SeawindFolder) element;
        library.setCurrentFolderPath(folder.getPath());
    }

    public Control getControl() {
        return control;
    }

    public GalleryViewer getViewer() {
        return viewer;
    }

    /**
     * Matches by path string against the subfolders from the last setInput, and does nothing
     * before setInput. For example, with subfolders whose paths are A, B and C, the list [B, X]
     * selects only B. An empty list clears the selection.
     */
    public void setSelection(List<String> folders) {
        if (this.folders != null) {
            List<SeawindFolder> selections = new ArrayList<SeawindFolder>();
            for (SeawindFolder folder : this.folders) {
                if (folders.contains(folder.getPath()))
                    selections.add(folder);
            }
            viewer.setSelection(new StructuredSelection(selections), true);
        }
    }

    /**
     * Returns the viewer itself when the requested type is the viewer's class or one of its
     * supertypes. Otherwise it returns whatever the viewer's own getAdapter gives, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        if (viewer != null) {
            if (adapter.isAssignableFrom(viewer.getClass())) {
                return adapter.cast(viewer);
            }
            T obj = (T) viewer.getAdapter(adapter);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Uses its own resource manager bound to the viewer control, so the folder and state images it
     * creates are released with that control.
     */
    private static class CloudFolderLabelProvider extends
            CloudMapLabelProvider {

        private ResourceManager resources;

        private SeawindLibrary library;

        public CloudFolderLabelProvider(Control control, SeawindLibrary library) {
            super(control);
            this.resources = new LocalResourceManager(
                    JFaceResources.getResources(), control);
            this.library = library;
        }

        @Override
        public String getText(Object element) {
            if (element instanceof SeawindFolder) {
                String name = ((SeawindFolder) element).getTitle();
                // Titles over 20 characters are cut to 20 plus "...". A 25-character title becomes
                // 23 characters, while a title of exactly 20 stays unchanged.
                if (name.length() > 20) {
                    name = name.substring(0, 20) + "..."; //$NON-NLS-1$
                }
                return name;
            }
            return super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof SeawindFolder) {
                // The folder icon comes from the plugin's image descriptor and is cached by the
                // local resource manager.
                return (Image) resources.get(SeawindUIPlugin
                        .getImageDescriptor("folder.png")); //$NON-NLS-1$
            }
            return super.getImage(element);
        }

        @Override
        public String getSubtitle(Object element) {
            // The element must be a SeawindFolder; any other type fails at this cast. Only counts
            // above 1 use the plural message, so 0 gives "0" plus Item and 2 gives "2" plus Items.
            int mapCount = countSeawindFiles((SeawindFolder) element);
            String countStr = null;
            if (mapCount > 1) {
                countStr = mapCount
                        + SeawindMessages.CloudFolderPageSection_Items;
            } else {
                countStr = mapCount
                        + SeawindMessages.CloudFolderPageSection_Item;
            }
            return countStr;
        }

        /**
         * Counts the folder's own files, from getFiles, whose identifier equals the workbook id
         * taken from the URI of some workbook ref in the library. The labelled continue counts
         * each file at most once. Files with no matching workbook are not counted.
         */
        private int countSeawindFiles(SeawindFolder folder) {
            Assert.isTrue(folder instanceof SeawindFolder);
            Collection<IWorkbookRef> allWorkbooks = library.getWorkbookRefs();
            int count = 0;
            Set<SeawindFile> files = folder.getFiles();
            outer: for (SeawindFile file : files) {
                String id = file.getIdentifier();
                for (IWorkbookRef workbookRef : allWorkbooks) {
                    if (id.equals(URIUtils.getWorkbookIdFromURI(workbookRef
                            .getURI()))) {
                        count++;
                        continue outer;
                    }
                }
            }
            return count;
        }

        @Override
        public String getToolTip(Object element) {
            // Stays null unless a sync error or a syncing workbook is found, in which case no
            // tooltip text is given.
            String tooltip = null;

            if (element instanceof SeawindFolder) {
                SeawindFolder folder = (SeawindFolder) element;
                SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
                List<IWorkbookRef> maps = new ArrayList<IWorkbookRef>();
                Collection<IWorkbookRef> allWorkbooks = library
                        .getWorkbookRefs();
                // Unlike the subtitle count, this matches the files returned by collectLeafs for
                // the folder against the workbook refs. It uses the plugin's library rather than
                // the provider's field.
                Set<SeawindFile> resultFiles = SeawindFolderManager
                        .collectLeafs(folder, new HashSet<SeawindFile>());
                outer: for (SeawindFile file : resultFiles) {
                    String id = file.getIdentifier();
                    for (IWorkbookRef workbookRef : allWorkbooks) {
                        if (id.equals(URIUtils
                                .getWorkbookIdFromURI(workbookRef.getURI()))) {
                            maps.add(workbookRef);
                            continue outer;
                        }
                    }
                }

                boolean isWarningState = false;
                boolean isSyncingState = false;

                for (IWorkbookRef workbook : maps) {
                    if (workbook instanceof SeawindWorkbookRef
                            && ((SeawindWorkbookRef) workbook).getSyncError() != null) {
                        isWarningState = true;
                        break;
                    }
                }

                // A sync error on any matched workbook takes precedence, so the syncing check is
                // skipped once a warning is found.
                if (!isWarningState) {
                    for (IWorkbookRef workbook : maps) {
                        // state 2: syncing
                        if (workbook.isInState(2)) {
                            isSyncingState = true;
                            break;
                        }
                    }
                }

                if (isWarningState) {
                    tooltip = SeawindMessages.CloudFolderPageSection_ToolTip_Sync_Error;
                } else if (isSyncingState) {
                    tooltip = SeawindMessages.CloudFolderPageSection_Tooltip_Syncing;
                }
            }

            return tooltip;
        }

        @Override
        public Color getForeground(Object element) {
            // Returning null leaves folder labels in the default foreground color.
            return null;
        }

        @Override
        public IFigure decorateFigure(IFigure figure, Object element,
                IDecorationContext context) {
            // Frames whose element is not a folder are returned undecorated.
            if (!(element instanceof SeawindFolder))
                return figure;
            return decorateFrameFigure(figure, (SeawindFolder) element,
                    context);
        }

        /**
         * On the first call the pane has no children. It then gets the layout plus a thumbnail at
         * index 0 and a state icon at index 1 with constraint 36. Later calls fetch both figures
         * by index, so that child order must be kept. The images are reset on every call so state
         * changes show up.
         */
        protected IFigure decorateFrameFigure(IFigure contentPane,
                SeawindFolder folder, IDecorationContext context) {
            List figures = contentPane.getChildren();
            boolean firstTimeDecorating = figures.isEmpty();

            SizeableImageFigure thumbnailFigure = null;
            SizeableImageFigure stateIconFigure = null;

            if (firstTimeDecorating) {
                contentPane
                        .setLayoutManager(new CloudMapFrameContentLayout(
                                context));

                thumbnailFigure = new SizeableImageFigure(getImage(folder));
                stateIconFigure = new SizeableImageFigure(getStateImage(folder));
                contentPane.add(thumbnailFigure);
                contentPane.add(stateIconFigure, Integer.valueOf(36));

                // With a null context, the thumbnail keeps its default constrained and stretched
                // settings. Otherwise it reads the same two keys that doCreateControl sets to
                // true.
                if (context != null) {
                    boolean constrained = Boolean.TRUE.equals(context
                            .getProperty("constrained", false)); //$NON-NLS-1$
                    boolean stretched = Boolean.TRUE.equals(context
                            .getProperty("stretched", false)); //$NON-NLS-1$
                    thumbnailFigure.setConstrained(constrained);
                    thumbnailFigure.setStretched(stretched);
                }

            } else {
                thumbnailFigure = (SizeableImageFigure) figures.get(0);
                stateIconFigure = (SizeableImageFigure) figures.get(1);
            }
            thumbnailFigure.setImage(getImage(folder));
            stateIconFigure.setImage(getStateImage(folder));
            return contentPane;
        }

        /**
         * Collects matching workbooks the same way as getToolTip. It returns warning.png if any
         * has a sync error, otherwise syncing.png if any is in state 2, otherwise synced.png. That
         * last case includes a folder with no matched workbooks at all.
         */
        private Image getStateImage(SeawindFolder folder) {
            SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
            List<IWorkbookRef> maps = new ArrayList<IWorkbookRef>();
            Collection<IWorkbookRef> allWorkbooks = library
                    .getWorkbookRefs();
            Set<SeawindFile> resultFiles = SeawindFolderManager.collectLeafs(
                    folder, new HashSet<SeawindFile>());
            outer: for (SeawindFile file : resultFiles) {
                String id = file.getIdentifier();
                for (IWorkbookRef workbookRef : allWorkbooks) {
                    if (id.equals(URIUtils.getWorkbookIdFromURI(workbookRef
                            .getURI()))) {
                        maps.add(workbookRef);
                        continue outer;
                    }
                }
            }
            boolean isWarningState = false;
            boolean isSyncingState = false;

            for (IWorkbookRef workbook : maps) {
                if (workbook instanceof SeawindWorkbookRef
                        && ((SeawindWorkbookRef) workbook).getSyncError() != null) {
                    isWarningState = true;
                    break;
                }
            }

            if (!isWarningState) {
                for (IWorkbookRef workbook : maps) {
                    // state 2: syncing
                    if (workbook.isInState(2)) {
                        isSyncingState = true;
                        break;
                    }
                }
            }

            ImageDescriptor id = null;
            if (isWarningState) {
                id = SeawindUIPlugin.getImageDescriptor("warning.png"); //$NON-NLS-1$
            } else if (isSyncingState) {
                id = SeawindUIPlugin.getImageDescriptor("syncing.png"); //$NON-NLS-1$
            } else {
                id = SeawindUIPlugin.getImageDescriptor("synced.png"); //$NON-NLS-1$
            }

            // The resource manager caches one image per descriptor, so repeated decoration reuses
            // the same three state images.
            return (Image) resources.get(id);
        }
    }

    /**
     * Non-static so it can reach the section's control field.
     */
    private class CloudFolderSelectTool extends GallerySelectTool {

        @Override
        protected boolean handleSelectionOnMouseDown(MouseEvent me) {
            // Moves keyboard focus to the gallery before the selection is processed.
            control.setFocus();
            return super.handleSelectionOnMouseDown(me);
        }

        @Override
        protected boolean handleMouseDown(MouseEvent me) {
            // A press on a frame that is already selected gets the default tool handling. Any
            // other press is treated as a selection change.
            FramePart frame = findFrame(me.target);
            if (frame != null && frame.getFigure().isSelected())
                return super.handleMouseDown(me);

            return handleSelectionOnMouseDown(me);
        }

        /**
         * Walks up the parent chain from the hit part to the nearest FramePart. Returns null if
         * there is none.
         */
        private FramePart findFrame(IPart target) {
            IPart part = target;
            while (part != null) {
                if (part instanceof FramePart)
                    return (FramePart) part;
                part = part.getParent();
            }
            return null;
        }

    }

    private static class CloudFolderTitleEditTool extends GalleryEditTool {

        /**
         * The part's model must be a SeawindFolder; the editor starts with its current title.
         */
        protected IDocument getTextContents(IPart source) {
            return new Document(
                    ((SeawindFolder) source.getModel()).getTitle());
        }

        /**
         * Ignores a null source, empty text, and a folder without an owned parent. Only names that
         * pass every check reach the library's renameFolder.
         */
        protected void handleTextModified(IPart source, IDocument document) {
            if (source == null)
                return;

            String folderNewName = document.get();
            if (folderNewName == null || "".equals(folderNewName)) { //$NON-NLS-1$
                return;
            }

            SeawindFolder folder = (SeawindFolder) source.getModel();
            if (folder == null || folder.getOwnedParent() == null)
                return;

            // a sibling with the same title blocks the rename
            Set<SeawindFolder> folders = folder.getOwnedParent().getFolders();
            // The comparison is case-sensitive and includes the folder itself. Keeping the current
            // title therefore does nothing, while changing only the case, such as "Notes" to
            // "notes", goes through.
            for (SeawindFolder theFolder : folders) {
                if (theFolder.getTitle().equals(folderNewName)) {
                    return;
                }
            }

            SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
            library.renameFolder(folder, folderNewName);
        }

        @Override
        protected void hookEditor(FloatingTextEditor editor) {
            super.hookEditor(editor);

            // Sizes the floating editor to the frame content width, 210 px here. If the property
            // is absent, the helper's default width is kept.
            Dimension size = (Dimension) getTargetViewer().getProperties()
                    .get("org.fenbevo.ui.gallery.frameContentSize"); //$NON-NLS-1$
            if (size != null)
                getHelper().setPrefWidth(size.width);
        }

    }

}
