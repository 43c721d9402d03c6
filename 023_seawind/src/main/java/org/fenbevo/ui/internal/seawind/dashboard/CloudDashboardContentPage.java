/*
 * Builds and drives the cloud library page of the dashboard: a title bar with a breadcrumb path,
 * map count, import, new-folder, view-mode, sort, sync and avatar controls, above a page stack
 * that shows either a welcome page or a folder page. Library events and authentication callbacks
 * capture state and post their updates to the UI thread with asyncExec, where they end in
 * updateWithContent, updateSyncStatus or updateAll. View mode and sort order live in the dashboard
 * context's persisted state, which the buttons read again on every click and hover.
 * doCreateControl must run before any other UI method, since it creates the resource manager,
 * title bar widgets and body stack that the rest dereference, and dispose listeners undo the
 * registrations it makes.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.fenbevo.core.IAccount;
import net.fenbevo.core.IAuthenticationListener;
import net.fenbevo.signin.internal.Activator;
import net.fenbevo.ui.internal.auth.AccountInfoDialog;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.CoreException;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.http.HttpRequest;
import org.fenbevo.core.net.http.IResponseHandler;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.internal.seawind.ISeawindLibraryListener;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindLibraryEvent;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.viewers.SWTUtils;
import org.fenbevo.ui.views.IPage;
import org.fenbevo.ui.views.Page;
import org.fenbevo.ui.views.PageStack;

/**
 * Dashboard page for one SeawindLibrary and an optional account; it listens to library events
 * through libraryListener and, as IAuthenticationListener, to sign-in changes of the account. Most
 * fields are widgets created once in doCreateControl and reused by the update methods.
 */
public class CloudDashboardContentPage extends Page
        implements IAuthenticationListener {

    /**
     * Context key under which the view mode is stored; its value is VIEW_MODE_VALUE_GRID or
     * VIEW_MODE_VALUE_LIST, and createViewModeButton writes the grid value when the key is still
     * unset.
     */
    public static final String KEY_DASHBOARD_CLOUD_VIEW_MODE = "org.fenbevo.ui.part.dashboard.cloudPage.viewMode"; //$NON-NLS-1$

    public static final String VIEW_MODE_VALUE_GRID = "gridViewMode"; //$NON-NLS-1$

    public static final String VIEW_MODE_VALUE_LIST = "listViewMode"; //$NON-NLS-1$

    public static final String SORT_BY_NAME = "sort_by_name"; //$NON-NLS-1$
    public static final String SORT_BY_TIME = "sort_by_time"; //$NON-NLS-1$
    /**
     * Key read from the context for the active order (by_name_asc, by_name_desc,
     * by_modification_time_asc or by_modification_time_desc), and also the preference name that
     * the sort type listener watches in the workbench preference store.
     */
    public static final String SORT_TYPE = "sort_type"; //$NON-NLS-1$

    private static final String COLOR_TITLE_BAR_FILL = "#ECECEC"; //$NON-NLS-1$

    private static final String COLOR_TITLE_BAR_TEXT = "#000000"; //$NON-NLS-1$

    private static final String COLOR_AVATAR_OUTLINE = "#A0A0A0"; //$NON-NLS-1$

    /**
     * Avatar size in pixels; it fixes the canvas size through its custom layout and grid hints,
     * and is also passed as the size argument when the download URL is formatted.
     */
    private static final int AVATAR_WIDTH = 24;

    private static final int AVATAR_HEIGHT = 24;

    /**
     * Format string with two slots, filled in order with the account's email hash and AVATAR_WIDTH
     * by doDownloadAvatarImage.
     */
    private static final String AVATAR_URL = "https://www.gravatar.com/avatar/%s?s=%s&d=404"; //$NON-NLS-1$

    /**
     * Placeholder entry that ellipsis puts into a breadcrumb; showPath detects it by reference,
     * not by path, and draws it as a plain "..." label with no hover or click handling.
     */
    private static final SeawindFolder EMPTY_FOLDER = new SeawindFolder(
            ""); //$NON-NLS-1$

    public static final int BY_NAME = 1;

    public static final int BY_TIME = 2;

    /**
     * Direction of the name order; true means ascending. It flips only when a name order is
     * already active, so switching from time to name reuses the last name direction. It starts
     * false, that is descending.
     */
    private boolean sortNameAsAsc = false;

    private boolean sortModiTimeAsAsc = false;

    /**
     * Directory for downloaded avatars, shared by all instances; when null each avatar goes to a
     * temporary file that is deleted once it has been loaded into an Image.
     */
    private static IPath avatarStorageLocation = null;

    private IDashboardContext context;

    private SeawindLibrary library;

    private IAccount account;

    /**
     * Created lazily by showPage and reused afterwards; it stays null until the library has
     * content, so every user checks it for null first.
     */
    private CloudMapFolderPage collectionPage;

    private IPage welcomePage;

    private ResourceManager resources;

    private Composite titleBar;

    private PageStack bodyStack;

    private Composite pathComposite;

    private Label backLabel;

    private Label contentSummaryLabel;

    private Label syncErrorLabel;

    private Label syncButton;

    private Control accountItem;

    /**
     * Non-null exactly while the sync animation runs; startSyncingAnimation creates it only when
     * null, so repeated syncing updates never start a second timer, and both
     * cancelSyncingAnimation and the timer task set it back to null.
     */
    private Timer timer;

    /**
     * Animation frame counter, reset to 0 at each start and incremented on the UI thread once for
     * every frame shown.
     */
    private int count;

    private Canvas avatarLabel;

    /**
     * One-element array so the paint listener, the dispose listener and the background download
     * all read and replace the same current avatar image. Slot 0 holds either the shared default
     * picture owned by resources or a downloaded image that this page has to dispose itself.
     */
    private Image[] avatarImage;

    private Label newFolderButton;

    private Label sortByNameButton;

    private Label sortByTimeButton;

    /**
     * Receives library events, possibly off the UI thread. It reads user name, syncing flag and
     * global error at event time and hands those values to a posted runnable, so the UI shows the
     * state as of that event. Each runnable checks disposal again because the page may be gone by
     * the time it runs.
     */
    private ISeawindLibraryListener libraryListener = new ISeawindLibraryListener() {
        public void handleSeawindLibraryEvent(final SeawindLibraryEvent event) {
            final Control control = getControl();
            // Events that arrive before the control exists or after it is disposed are dropped;
            // the next full update picks up the library state again.
            if (control == null || control.isDisposed())
                return;
            final String userName = library.getUserName();
            final boolean syncing = library.isSyncing();
            final String syncError = library.getGlobalSyncError();
            final Object target = event.getTarget();
            // sync status events only refresh the title bar state
            if (event.getType() == 1024 || event.getType() == 1048576) {
                control.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (control.isDisposed())
                            return;
                        updateSyncStatus(userName, syncing, syncError);
                    }
                });
            } else if (event.getType() == 4) {
                // This event type only refreshes an existing folder page and leaves the title bar
                // and the choice of body page alone.
                control.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (control.isDisposed())
                            return;
                        if (collectionPage != null
                                && collectionPage.getControl() != null
                                && !collectionPage.getControl().isDisposed()) {
                            collectionPage.refresh();
                        }
                    }
                });
            } else {
                control.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (control.isDisposed())
                            return;
                        Object dataTarget = target;
                        // For this event type the target is not passed on, so updateWithContent
                        // selects nothing.
                        if (event.getType() == 2) {
                            dataTarget = null;
                        }
                        updateWithContent(userName, syncing, syncError,
                                dataTarget);
                    }
                });
            }
        }
    };

    public CloudDashboardContentPage(IDashboardContext context,
            SeawindLibrary library, IAccount account) {
        this.context = context;
        this.library = library;
        this.account = account;
    }

    /**
     * Asks the visible body page first and falls back to Page's own lookup only when that returns
     * null; bodyStack is set in createBody, so this is meant to be called after doCreateControl.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        IPage page = bodyStack.getCurrentPage();
        if (page != null) {
            T obj = page.getAdapter(adapter);
            if (obj != null) {
                return obj;
            }
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void setFocus() {
        // Before the body stack is created, or after its control is disposed, focus goes to the
        // page itself.
        if ((bodyStack == null) || (bodyStack.getControl() == null)
                || bodyStack.getControl().isDisposed()) {
            super.setFocus();
        } else {
            bodyStack.setFocus();
        }
    }

    /**
     * Builds the page top to bottom as title bar, separator and body stack in a single column with
     * no spacing; only the body grabs extra height.
     */
    @Override
    public Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1)
                .applyTo(composite);

        addDnDSupport(composite);

        // The resource manager is tied to the composite and frees its colors, images and fonts
        // when the composite is disposed; it has to exist before createTitlebar, which resolves
        // every color and icon through it.
        resources = new LocalResourceManager(JFaceResources.getResources(),
                composite);

        Control titleBar = createTitlebar(composite);
        // Fixed height hint of 44 pixels for the title bar; the vertical margins in
        // createSeparator are sized against it.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL)
                .hint(SWT.DEFAULT, 44).grab(true, false).applyTo(titleBar);

        Label separator = new Label(composite,
                SWT.HORIZONTAL | SWT.SEPARATOR);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,
                false).applyTo(separator);

        Control body = createBody(composite);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,
                true).applyTo(body);

        // The library listener is registered only after title bar and body exist, because its
        // runnables touch their widgets; handleDispose removes it again.
        library.addLibraryListener(libraryListener);
        composite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                handleDispose();
            }
        });
        // First fill of breadcrumb, sync state and body page, with nothing selected;
        // updateWithContent needs the current display, so creation has to happen on the UI thread.
        updateWithContent(library.getUserName(), library.isSyncing(),
                library.getGlobalSyncError(), null);

        // With a null account the page never reacts to sign-in changes, and the avatar keeps the
        // default picture.
        if (account != null) {
            final IAuthenticationListener authListener = this;
            account.addAuthenticationListener(authListener);
            composite.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    account.removeAuthenticationListener(authListener);
                }
            });
        }

        return composite;
    }

    /**
     * Accepts files dropped on the page. Only paths ending in ".fenbevo" (case-sensitive) are
     * imported, each through its own importFrom call with its own progress dialog. The drop target
     * is disposed with the composite.
     */
    private void addDnDSupport(final Composite composite) {
        final DropTarget dropTarget = new DropTarget(composite,
                DND.DROP_MOVE | DND.DROP_DEFAULT);
        composite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dropTarget.dispose();
            }
        });
        dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                String[] fileList = null;
                FileTransfer ft = FileTransfer.getInstance();
                // event.data holds the dropped paths only when the data type is a file transfer;
                // other drops are ignored.
                if (ft.isSupportedType(event.currentDataType)) {
                    fileList = (String[]) event.data;
                    for (String path : fileList) {
                        if (path.endsWith(".fenbevo")) { //$NON-NLS-1$
                            File f = new File(path);
                            // importFrom runs its work through SafeRunner, so a failing import is
                            // reported there and the loop carries on with the remaining paths.
                            importFrom(new File(path).toURI());
                        }
                    }
                }
            }
        });
    }

    /**
     * Two-column grid: the breadcrumb side grabs spare width and the button row keeps its
     * preferred width on the right, with 50 pixels between them and 10 pixels at each side.
     */
    private Composite createTitlebar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        composite.setBackground(
                resources.get(ColorUtils.toDescriptor(COLOR_TITLE_BAR_FILL)));
        composite.setForeground(
                resources.get(ColorUtils.toDescriptor(COLOR_TITLE_BAR_TEXT)));

        titleBar = composite;

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 50;
        composite.setLayout(gridLayout);

        Control leftControl = createLeftTitleBarControl(titleBar);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        leftControl.setLayoutData(gridData);

        Control rightControl = createRightTitleBarControl(titleBar);
        GridData gridData2 = new GridData(SWT.RIGHT, SWT.FILL, false, true);
        rightControl.setLayoutData(gridData2);

        return composite;
    }

    /**
     * Nests pathComposite two levels below the returned composite; isOverLength depends on exactly
     * this nesting, as it goes up two parents from pathComposite to measure the whole left side.
     */
    private Control createLeftTitleBarControl(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().numColumns(1).spacing(0, 0)
                .applyTo(composite);

        Composite c = new Composite(composite, SWT.NONE);
        c.setBackground(composite.getBackground());
        c.setForeground(composite.getForeground());
        GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 0)
                .applyTo(c);
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        c.setLayoutData(gridData);

        pathComposite = new Composite(c, SWT.NONE);
        pathComposite.setBackground(c.getBackground());
        pathComposite.setForeground(c.getForeground());
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 5;
        pathComposite.setLayout(layout);

        // The height hint doubles above 100% device zoom: 52 pixels instead of 26.
        int hintHeight = DPIUtil.getDeviceZoom() > 100 ? 52 : 26;
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER)
                .grab(true, true).hint(SWT.DEFAULT, hintHeight)
                .applyTo(pathComposite);

        // Every resize rebuilds the breadcrumb, so ellipsis measures again against the new width
        // and can add or drop the "..." entry.
        composite.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                updateTitleBar();
            }
        });

        return composite;
    }

    /**
     * Ten grid columns, one per child created below in this order: error icon, import, new folder,
     * separator, view mode, sort by name, sort by time, separator, sync and avatar. Adding another
     * control here needs a larger column count, or it wraps into a second row.
     */
    private Control createRightTitleBarControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setForeground(parent.getForeground());
        GridLayoutFactory.fillDefaults().numColumns(10).spacing(15, 0)
                .applyTo(composite);

        createSyncErrorLabel(composite);

        createImportButton(composite);

        createNewFolderButton(composite);

        createSeparator(composite);

        createViewModeButton(composite);

        // These fields must be set before any click or hover, because the shared sort listeners
        // tell the two buttons apart by comparing the event source with them.
        sortByNameButton = createSortByNameButton(composite);
        sortByTimeButton = createSortByTimeButton(composite);

        createSeparator(composite);

        createSyncButton(composite);

        createAccountItemButton(composite);

        return composite;
    }

    /**
     * Draws a one-pixel-wide vertical line, a composite filled with a fixed background color,
     * centered in an outer composite whose vertical margins set the line's height.
     */
    private void createSeparator(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(
                new GridData(SWT.CENTER, SWT.FILL, false, true));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 14;// TitleBar height(44) - 2*14 = separator
                                 // height(16)
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Composite separator = new Composite(composite, SWT.NONE);
        separator
                .setBackground(resources.get(ColorUtils.toDescriptor("#acacac"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.CENTER, SWT.FILL, false, true);
        gridData.widthHint = 1;
        separator.setLayoutData(gridData);
        separator.setLayout(new GridLayout());
    }

    /**
     * Hidden at first; updateSyncStatus shows it, with the error text as tooltip, whenever the
     * library reports a global sync error.
     */
    private void createSyncErrorLabel(Composite parent) {
        syncErrorLabel = new Label(parent, SWT.NONE);
        syncErrorLabel.setBackground(parent.getBackground());
        syncErrorLabel.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor("warning.png"))); //$NON-NLS-1$
        syncErrorLabel.setVisible(false);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
                .grab(true, true).applyTo(syncErrorLabel);
    }

    /**
     * A Label used as a button: mouse-down opens the file chooser, and hover swaps in the hover
     * icon, restoring the normal one on exit.
     */
    private void createImportButton(Composite parent) {
        final Label importBtton = new Label(parent, SWT.NONE);
        importBtton.setBackground(parent.getBackground());
        importBtton.setToolTipText(
                SeawindMessages.CloudDashboardPage_ImportButton_tooltip);
        importBtton.setImage(resources.get(
                SeawindUIPlugin.getImageDescriptor("ic_import.png"))); //$NON-NLS-1$

        importBtton.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                importFenbeVoFiles();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER)
                .grab(true, true).applyTo(importBtton);

        importBtton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                importBtton.setImage(resources.get(
                        SeawindUIPlugin.getImageDescriptor("ic_import.png"))); //$NON-NLS-1$
            }

            public void mouseEnter(MouseEvent e) {
                importBtton.setImage(
                        resources.get(SeawindUIPlugin
                                .getImageDescriptor("ic_import_hover.png"))); //$NON-NLS-1$
            }
        });
    }

    private void createNewFolderButton(Composite parent) {
        newFolderButton = new Label(parent, SWT.NONE);
        newFolderButton.setBackground(parent.getBackground());
        newFolderButton.setToolTipText(SeawindMessages.CloudDashboardContentPage_Button_New_Folder);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER)
                .grab(true, true).applyTo(newFolderButton);
        newFolderButton.setImage(resources.get(
                SeawindUIPlugin.getImageDescriptor("ic_Folder.png"))); //$NON-NLS-1$

        // Shows the pressed icon until mouse-up, then creates a folder inside the folder at the
        // manager's current path, under a name that none of its subfolders uses yet.
        newFolderButton.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                newFolderButton.setImage(resources.get(SeawindUIPlugin
                        .getImageDescriptor("ic_Folder_click.png"))); //$NON-NLS-1$
                SeawindFolder parent = library.getSeawindFolderManager()
                        .getSeawindFolder(library.getSeawindFolderManager()
                                .getCurrentFolderPath());
                library.newFolder(parent, getNewFolderName(parent));
            }
        });

        newFolderButton.addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
                newFolderButton.setImage(
                        resources.get(SeawindUIPlugin
                                .getImageDescriptor("ic_Folder.png"))); //$NON-NLS-1$
            }
        });

        newFolderButton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                newFolderButton.setImage(resources.get(
                        SeawindUIPlugin.getImageDescriptor("ic_Folder.png"))); //$NON-NLS-1$
            }

            public void mouseEnter(MouseEvent e) {
                newFolderButton.setImage(
                        resources.get(SeawindUIPlugin
                                .getImageDescriptor("ic_Folder_hover.png"))); //$NON-NLS-1$
            }
        });
    }

    /**
     * Starts with the default folder title and, while a subfolder already has that title, tries
     * the title followed by a space and 2, 3 and so on. For example, if the default title T and "T
     * 2" both exist, the loop checks T, then "T 2", and returns "T 3". Titles are compared
     * exactly, and a parent with no subfolders gets T directly.
     */
    private String getNewFolderName(SeawindFolder parent) {

        Set<SeawindFolder> folders = parent.getFolders();

        List<String> folderNames = new ArrayList<String>();

        for (SeawindFolder folder : folders) {
            folderNames.add(folder.getTitle());
        }

        String name = SeawindMessages.CloudDashboardContentPage_Default_Folder;
        int index = 2;
        while (folderNames.contains(name)) {
            name = new StringBuilder().append(SeawindMessages.CloudDashboardContentPage_Default_Folder).append(" ").append(index).toString(); //$NON-NLS-1$

            index++;
        }
        return name;
    }

    /**
     * The persisted mode is seeded with grid the first time, so the listeners below normally find
     * a value when they read it.
     */
    private void createViewModeButton(Composite parent) {
        final Label viewModeButton = new Label(parent, SWT.NONE);
        viewModeButton.setBackground(parent.getBackground());
        String viewMode = context.getPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE);
        if (viewMode == null) {
            viewMode = VIEW_MODE_VALUE_GRID;
            context.setPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE, viewMode);
        }
        showViewModeImage(viewModeButton, viewMode);

        viewModeButton.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                String viewMode = context.getPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE);
                String newViewMode;
                // Toggles between the two modes, treating a missing value as grid; the new value
                // is stored first, then the button icon and the folder page are updated.
                if (viewMode == null || viewMode.equals(VIEW_MODE_VALUE_GRID))
                    newViewMode = VIEW_MODE_VALUE_LIST;
                else
                    newViewMode = VIEW_MODE_VALUE_GRID;

                context.setPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE,
                        newViewMode);
                //按钮显示
                showViewModeImage(viewModeButton, newViewMode);
                //Page显示
                if (collectionPage != null)
                    collectionPage.updatePage();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER)
                .grab(true, true).applyTo(viewModeButton);

        configViewModeButtonImage(viewModeButton);
    }

    /**
     * The hover handlers read the persisted mode on each event instead of caching it, so they
     * always match the last toggle. On enter, an empty or missing value counts as grid; on exit,
     * such a value leaves the icon as it is.
     */
    private void configViewModeButtonImage(final Label viewModeButton) {
        viewModeButton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                String viewMode = context
                        .getPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE);
                showViewModeImage(viewModeButton, viewMode);
            }

            public void mouseEnter(MouseEvent e) {
                String viewMode = context
                        .getPersistedState(KEY_DASHBOARD_CLOUD_VIEW_MODE);
                if (viewMode == null || "".equals(viewMode)) //$NON-NLS-1$
                    viewMode = VIEW_MODE_VALUE_GRID;
                showViewModeHoverImage(viewModeButton, viewMode);
            }
        });
    };

    /**
     * The icon shows the mode a click switches to: in grid mode the list icon, in list mode the
     * grid icon. Any other value changes neither image nor tooltip.
     */
    private void showViewModeImage(final Label viewModeButton,
            String viewMode) {
        if (VIEW_MODE_VALUE_GRID.equals(viewMode)) {
            viewModeButton.setImage(resources.get(
                    SeawindUIPlugin.getImageDescriptor("ic_List_view.png"))); //$NON-NLS-1$
            viewModeButton.setToolTipText(
                    SeawindMessages.CloudDashboardContentPage_Tooltip_Show_As_Icons);
        } else if (VIEW_MODE_VALUE_LIST.equals(viewMode)) {
            viewModeButton.setImage(resources.get(
                    SeawindUIPlugin.getImageDescriptor("ic_grid_view.png"))); //$NON-NLS-1$
            viewModeButton
                    .setToolTipText(
                            SeawindMessages.CloudDashboardContentPage_Tooltip_Show_As_List);
        }
    }

    private void showViewModeHoverImage(final Label viewModeButton,
            String viewMode) {
        if (VIEW_MODE_VALUE_GRID.equals(viewMode)) {
            viewModeButton.setImage(resources.get(SeawindUIPlugin
                    .getImageDescriptor("ic_List_view_hover.png"))); //$NON-NLS-1$
            viewModeButton.setToolTipText(
                    SeawindMessages.CloudDashboardContentPage_Tooltip_Show_As_Icons);
        } else if (VIEW_MODE_VALUE_LIST.equals(viewMode)) {
            viewModeButton.setImage(resources.get(SeawindUIPlugin
                    .getImageDescriptor("ic_grid_view_hover.png"))); //$NON-NLS-1$
            viewModeButton
                    .setToolTipText(
                            SeawindMessages.CloudDashboardContentPage_Tooltip_Show_As_List);
        }
    }

    /**
     * Besides the shared click and hover handling, only this button registers the sort type
     * listener on the workbench preference store, so one listener serves both buttons and is
     * removed when this button is disposed.
     */
    private Label createSortByNameButton(Composite parent) {
        final Label sortByNameButton = new Label(parent, SWT.NONE);
        sortByNameButton.setBackground(parent.getBackground());

        setSortNameButtonState(sortByNameButton);

        configSortButtonStateImage(sortByNameButton);

        configSortListener(sortByNameButton);

        final IPropertyChangeListener sortTypeListener = new IPropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        // A SORT_TYPE change in the preference store runs the same code as a
                        // click: sortAsName or sortAsTime, chosen by whether the new value
                        // contains "name" or "time", then a refresh of the folder page if it is
                        // the visible page. Both sort methods read and write the context state,
                        // not this preference value.
                        if (SORT_TYPE.equals(event.getProperty())) {
                            String type = event.getNewValue().toString();
                            if (type == null)
                                return;
                            if (type.contains("name")) { //$NON-NLS-1$
                                sortAsName();
                            } else if (type.contains("time")) { //$NON-NLS-1$
                                sortAsTime();
                            }
                            IPage page = bodyStack.getCurrentPage();
                            if (page == null) {
                                return;
                            }
                            if (page instanceof CloudMapFolderPage) {
                                CloudMapFolderPage tPage = (CloudMapFolderPage) page;
                                tPage.refresh();
                            }
                        }
                    }
                };
        PlatformUI.getPreferenceStore().addPropertyChangeListener(sortTypeListener);
        sortByNameButton.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                PlatformUI.getPreferenceStore()
                        .removePropertyChangeListener(sortTypeListener);
            }
        });

        return sortByNameButton;
    }

    private Label createSortByTimeButton(Composite parent) {
        final Label sortByTimeButton = new Label(parent, SWT.NONE);
        sortByTimeButton.setBackground(parent.getBackground());

        setSortTimeButtonState(sortByTimeButton);

        configSortButtonStateImage(sortByTimeButton);

        configSortListener(sortByTimeButton);

        return sortByTimeButton;
    }

    /**
     * On release, the event source selects which order to apply; afterwards the folder page is
     * refreshed only if it is the page currently shown, and the welcome page is left alone.
     */
    private void configSortListener(final Label sortByButton) {
        sortByButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if (e.getSource() == sortByNameButton) {
                    sortAsName();
                } else if (e.getSource() == sortByTimeButton) {

                    sortAsTime();
                }
                IPage page = bodyStack.getCurrentPage();
                if (page == null) {
                    return;
                }
                if (page instanceof CloudMapFolderPage) {
                    CloudMapFolderPage tPage = (CloudMapFolderPage) page;
                    tPage.refresh();
                }
            }
        });
    }

    /**
     * Exit restores the icon from the persisted order; enter shows a hover icon and tooltip based
     * on the direction field alone, even when the other criterion is active. Example: with
     * sortNameAsAsc false, hovering the name button shows the descending name hover icon and tip.
     */
    private void configSortButtonStateImage(final Label sortByButton) {
        sortByButton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                if (e.getSource() == sortByNameButton) {
                    setSortNameButtonState(sortByButton);
                } else if (e.getSource() == sortByTimeButton) {
                    setSortTimeButtonState(sortByButton);
                }
            }

            public void mouseEnter(MouseEvent e) {
                String stateIcon = ""; //$NON-NLS-1$
                String tip = ""; //$NON-NLS-1$
                if (e.getSource() == sortByNameButton) {
                    stateIcon = sortNameAsAsc
                            ? "ic_sort_by_name_asc_hover.png" //$NON-NLS-1$
                            : "ic_sort_by_name_desc_hover.png"; //$NON-NLS-1$
                    tip = sortNameAsAsc
                            ? SeawindMessages.SortByNameTip_ASC
                            : SeawindMessages.SortByNameTip_DESC;
                } else if (e.getSource() == sortByTimeButton) {
                    stateIcon = sortModiTimeAsAsc
                            ? "ic_sort_by_time_asc_hover.png" //$NON-NLS-1$
                            : "ic_sort_by_time_desc_hover.png"; //$NON-NLS-1$
                    tip = sortModiTimeAsAsc
                            ? SeawindMessages.SortByTimeTip_ASC
                            : SeawindMessages.SortByTimeTip_DESC;
                }
                sortByButton.setImage(resources
                        .get(SeawindUIPlugin.getImageDescriptor(stateIcon)));
                sortByButton.setToolTipText(tip);
            }
        });
    }

    /**
     * Picks the name button icon: the highlighted variant when a name order is persisted, with the
     * reverse highlight for ascending, else a plain icon that follows sortNameAsAsc. A missing
     * value is read as time descending, so with nothing stored the name button is never
     * highlighted.
     */
    private void setSortNameButtonState(final Label sortByButton) {
        String sortType = context.getPersistedState(SORT_TYPE);
        if (sortType == null)
            sortType = "by_modification_time_desc"; //$NON-NLS-1$
        String stateIcon = null;
        if (sortType.equals("by_name_asc")) { //$NON-NLS-1$
            stateIcon = "ic_sort_by_name_reverse_highlight.png"; //$NON-NLS-1$
        } else if (sortType.equals("by_name_desc")) { //$NON-NLS-1$
            stateIcon = "ic_sort_by_name_highlight.png"; //$NON-NLS-1$
        } else {
            stateIcon = sortNameAsAsc ? "ic_sort_by_name_asc.png" //$NON-NLS-1$
                    : "ic_sort_by_name_desc.png"; //$NON-NLS-1$
        }
        sortByButton.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor(stateIcon)));
    }

    /**
     * Same choice for the time button; because a missing value is read as time descending, with
     * nothing stored this button shows the highlighted descending icon.
     */
    private void setSortTimeButtonState(final Label sortByButton) {
        String sortType = context.getPersistedState(SORT_TYPE);
        if (sortType == null)
            sortType = "by_modification_time_desc"; //$NON-NLS-1$
        String stateIcon = null;
        if (sortType.equals("by_modification_time_asc")) { //$NON-NLS-1$
            stateIcon = "ic_sort_by_time_reverse_highlight.png"; //$NON-NLS-1$
        } else if (sortType.equals("by_modification_time_desc")) { //$NON-NLS-1$
            stateIcon = "ic_sort_by_time_highlight.png"; //$NON-NLS-1$
        } else {
            stateIcon = sortModiTimeAsAsc ? "ic_sort_by_time_asc.png" //$NON-NLS-1$
                    : "ic_sort_by_time_desc.png"; //$NON-NLS-1$
        }
        sortByButton.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor(stateIcon)));
    }

    /**
     * Clicking time while a time order is active flips the direction; clicking it after a name
     * order keeps the previous time direction. Trace with nothing stored: the default counts as
     * time descending, so the field flips from false to true and by_modification_time_asc is
     * stored. The name button is then redrawn so that its highlight goes away.
     */
    private void sortAsTime() {
        String sortType = context.getPersistedState(SORT_TYPE);
        if (sortType == null)
            sortType = "by_modification_time_desc"; //$NON-NLS-1$
        if (sortType.equals("by_modification_time_asc") //$NON-NLS-1$
                || sortType.equals("by_modification_time_desc")) { //$NON-NLS-1$
            sortModiTimeAsAsc = !sortModiTimeAsAsc;
        }
        sortType = sortModiTimeAsAsc ? "by_modification_time_asc" //$NON-NLS-1$
                : "by_modification_time_desc"; //$NON-NLS-1$
        if (context != null) {
            context.setPersistedState(SORT_TYPE, sortType);
        }
        String stateIcon = sortModiTimeAsAsc
                ? "ic_sort_by_time_reverse_highlight.png" //$NON-NLS-1$
                : "ic_sort_by_time_highlight.png"; //$NON-NLS-1$
        // The stored order has already been written at this point, so a disposed button only skips
        // the icon change.
        if (sortByTimeButton.isDisposed())
            return;
        sortByTimeButton.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor(stateIcon)));
        this.setSortNameButtonState(sortByNameButton);
    }

    /**
     * Trace with nothing stored: the default is a time order, so sortNameAsAsc stays false and
     * by_name_desc is stored. A second click finds a name order, flips the field to true and
     * stores by_name_asc; a third click goes back to by_name_desc.
     */
    private void sortAsName() {
        String sortType = context.getPersistedState(SORT_TYPE);
        if (sortType == null)
            sortType = "by_modification_time_desc"; //$NON-NLS-1$
        if (sortType.equals("by_name_asc") || sortType.equals("by_name_desc")) { //$NON-NLS-1$ //$NON-NLS-2$
            sortNameAsAsc = !sortNameAsAsc;
        }
        sortType = sortNameAsAsc ? "by_name_asc" : "by_name_desc"; //$NON-NLS-1$ //$NON-NLS-2$
        if (context != null) {
            context.setPersistedState(SORT_TYPE, sortType);
        }
        String stateIcon = sortNameAsAsc
                ? "ic_sort_by_name_reverse_highlight.png" //$NON-NLS-1$
                : "ic_sort_by_name_highlight.png"; //$NON-NLS-1$
        if (sortByNameButton.isDisposed())
            return;
        sortByNameButton.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor(stateIcon)));
        this.setSortTimeButtonState(sortByTimeButton);
    }

    /**
     * Mouse-down starts a sync only if none is running, so repeated clicks during a sync do
     * nothing.
     */
    private void createSyncButton(Composite parent) {
        syncButton = new Label(parent, SWT.NONE);
        syncButton.setBackground(parent.getBackground());
        syncButton.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor("ic_sync.png"))); //$NON-NLS-1$
        syncButton.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                if (!library.isSyncing())
                    library.sync();
            }
        });
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER)
                .grab(true, true).applyTo(syncButton);
        syncButton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                // While syncing, hover changes are skipped so they do not overwrite the animation
                // frames.
                if (library.isSyncing())
                    return;
                syncButton.setImage(resources.get(
                        SeawindUIPlugin.getImageDescriptor("ic_sync.png"))); //$NON-NLS-1$
            }

            public void mouseEnter(MouseEvent e) {
                if (library.isSyncing())
                    return;
                syncButton.setImage(
                        resources.get(SeawindUIPlugin
                                .getImageDescriptor("ic_sync_hover.png"))); //$NON-NLS-1$
            }
        });
    }

    /**
     * The avatar canvas acts as the account button; its tooltip is the user name set by
     * updateSyncStatus, and a click opens the account dialog when there is an account.
     */
    private void createAccountItemButton(Composite parent) {
        accountItem = createAvatarLabel(parent);
        accountItem.setBackground(parent.getBackground());
        accountItem.setForeground(parent.getForeground());
        GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL)
                .grab(true, true).applyTo(accountItem);
        accountItem.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                openAccountInfo();
            }
        });
    }

    private Control createAvatarLabel(Composite composite) {
        avatarLabel = new Canvas(composite, SWT.NO_FOCUS);
        // Custom layout that reports AVATAR_WIDTH by AVATAR_HEIGHT whatever the hints, and lays
        // out no children.
        avatarLabel.setLayout(new Layout() {
            @Override
            protected void layout(Composite composite, boolean flushCache) {
            }

            @Override
            protected Point computeSize(Composite composite, int wHint,
                    int hHint, boolean flushCache) {
                return new Point(AVATAR_WIDTH, AVATAR_HEIGHT);
            }
        });
        avatarLabel.setBackground(composite.getBackground());
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .hint(AVATAR_WIDTH, AVATAR_HEIGHT)
                .minSize(AVATAR_WIDTH, AVATAR_HEIGHT).grab(false, false)
                .applyTo(avatarLabel);

        this.avatarImage = new Image[1];
        this.avatarImage[0] = resources
                .get(SeawindUIPlugin.getImageDescriptor("default_account.png")); //$NON-NLS-1$
        final Image defaultAvatar = this.avatarImage[0];
        // Only a downloaded image is disposed here; the default picture belongs to resources and
        // is freed with it.
        avatarLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                Image image = avatarImage[0];
                if (image != null && image != defaultAvatar)
                    image.dispose();
            }
        });

        final Color lineColor = resources
                .get(ColorUtils.toDescriptor(COLOR_AVATAR_OUTLINE));
        avatarLabel.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // Paints the image in slot 0 scaled into the canvas bounds; a null or disposed
                // image leaves the canvas showing only its background.
                Control c = (Control) e.widget;
                Rectangle r = c.getBounds();

                Image image = avatarImage[0];
                if (image == null || image.isDisposed())
                    return;
                Rectangle b = image.getBounds();
                drawAvatarImage(e.gc, image, b.width, b.height, r.width,
                        r.height, 1f, lineColor);
            }
        });

        updateAvatarLabel();

        return avatarLabel;
    }

    /**
     * Shows the default picture right away, then downloads the avatar in a job when the account
     * has an "emailhash" property. A null account keeps the default picture. Display.getCurrent is
     * only non-null on the UI thread, so this must run there. The job is cancelled when the canvas
     * is disposed.
     */
    private void updateAvatarLabel() {
        // Going back to the default picture frees any earlier downloaded image, since resources
        // does not own it.
        Image oldImage = avatarImage[0];
        avatarImage[0] = resources
                .get(SeawindUIPlugin.getImageDescriptor("default_account.png")); //$NON-NLS-1$
        if (oldImage != null && oldImage != avatarImage[0])
            oldImage.dispose();
        if (avatarLabel != null && !avatarLabel.isDisposed())
            avatarLabel.redraw();

        // Every call with a hash schedules a new download and adds one more dispose listener that
        // cancels it.
        final String emailHash = account == null ? null
                : (String) account.getProperty("emailhash"); //$NON-NLS-1$
        if (emailHash != null) {
            final Display display = Display.getCurrent();
            final Job job = Activator.getDefault().createJob(
                    SeawindMessages.AccountInfoDialog_downloadAvatar_jobName,
                    false, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            doDownloadAvatarImage(monitor, emailHash, display,
                                    avatarImage, avatarLabel);
                        }
                    });
            job.schedule();
            avatarLabel.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    job.cancel();
                }
            });
        }
    }

    /**
     * Scales the image to fit inside the control while keeping its aspect ratio, centers it, clips
     * it to a circle and draws a ring over its edge. Example: a 48 by 48 image on a 24 by 24
     * canvas gives scale 0.5 and no offset; a 24 by 48 image gives scale 0.5 and an x offset of
     * (24 - 12) / 2 = 6. After setTransform all coordinates are in image pixels, so lineWidth 1
     * means one image pixel.
     */
    private void drawAvatarImage(GC gc, Image image, float imageWidth,
            float imageHeight, float controlWidth, float controlHeight,
            float lineWidth, Color lineColor) {
        float widthScale = controlWidth / imageWidth;
        float heightScale = controlHeight / imageHeight;
        float scale = Math.min(widthScale, heightScale);

        Transform t = new Transform(gc.getDevice());
        try {
            t.translate((controlWidth - scale * imageWidth) / 2f,
                    (controlHeight - scale * imageHeight) / 2f);
            t.scale(scale, scale);
            // An identity transform is not installed; the outer finally resets the transform to
            // null either way.
            if (!t.isIdentity()) {
                gc.setTransform(t);
            }

            Path clipPath = new Path(gc.getDevice());
            try {
                // The clip circle is inset by half the line width, so the edge of the image lies
                // under the ring drawn next.
                clipPath.addArc(lineWidth / 2f, lineWidth / 2f,
                        imageWidth - lineWidth, imageHeight - lineWidth, 0, 360);
                gc.setClipping(clipPath);
                gc.drawImage(image, 0, 0);
            } finally {
                gc.setClipping((Rectangle) null);
                clipPath.dispose();
            }

            gc.setAlpha(0xD0);
            gc.setBackground(lineColor);
            // An outer circle plus an inner circle traced the opposite way clip to a ring one
            // lineWidth wide, so fillRectangle paints only that ring, partly transparent at alpha
            // 0xD0 of 255.
            clipPath = new Path(gc.getDevice());
            try {
                clipPath.addArc(0, 0, imageWidth, imageHeight, 0, 360);
                clipPath.addArc(lineWidth, lineWidth,
                        imageWidth - lineWidth - lineWidth,
                        imageHeight - lineWidth - lineWidth, 0, -360);
                gc.setClipping(clipPath);
                gc.fillRectangle(0, 0, (int) imageWidth, (int) imageHeight);
            } finally {
                gc.setClipping((Rectangle) null);
                clipPath.dispose();
            }
        } finally {
            gc.setTransform(null);
            t.dispose();
        }
    }

    /**
     * Runs in the download job, off the UI thread. It throws InterruptedException when the monitor
     * is cancelled, wraps a bad URL or an unexpected HTTP failure in InvocationTargetException,
     * and returns quietly when no avatar comes back. On success it replaces images[0] and posts a
     * redraw of the canvas.
     */
    public void doDownloadAvatarImage(IProgressMonitor monitor,
            final String emailHash, Display display, final Image[] images,
            final Canvas label) throws InvocationTargetException,
                    InterruptedException {
        URL url;
        try {
            url = new URL(
                    EncodingUtils.format(AVATAR_URL, emailHash, AVATAR_WIDTH));
        } catch (MalformedURLException e) {
            throw new InvocationTargetException(e);
        }

        if (monitor.isCanceled())
            throw new InterruptedException();

        final File[] avatarFile = new File[1];
        avatarFile[0] = null;
        // The body is written to a file only for status 200; any other status leaves avatarFile[0]
        // null, and the method ends below without changing the image.
        HttpRequest request = new HttpRequest(url, "GET", //$NON-NLS-1$
                null, null, null, new IResponseHandler() {
                    @Override
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                                    throws InterruptedException, IOException {
                        if (request.getStatusCode() == 200) {
                            File file = createAvatarStorageFile(emailHash,
                                    request);
                            avatarFile[0] = file;
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                entity.writeTo(out);
                            } finally {
                                out.close();
                            }
                        }
                    }
                });
        try {
            request.execute(monitor);
        } catch (HttpException e) {
            // A 404 reply, and codes under 100, which are outside the range of HTTP status codes,
            // end the download without an error; any other code is wrapped and passed to the job.
            if (e.getCode() == 404)
                return;
            if (e.getCode() < 100)
                return;
            throw new InvocationTargetException(e);
        }

        if (monitor.isCanceled()) {
            throw new InterruptedException();
        }

        if (avatarFile[0] == null) {
            return;
        }

        if (label.isDisposed()) {
            return;
        }

        // The Image is built from the saved file; with no storage location the file is deleted
        // right after, as it only served to load the image. The old slot value is not disposed
        // here, because updateAvatarLabel has just set it to the shared default.
        images[0] = new Image(display, avatarFile[0].getAbsolutePath());
        if (avatarStorageLocation == null)
            avatarFile[0].delete();
        // The canvas may have been disposed while the image loaded; then the new image is freed at
        // once, and the posted runnable handles a disposal that happens after this check.
        if (label.isDisposed()) {
            images[0].dispose();
            return;
        }

        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!label.isDisposed()) {
                    label.redraw();
                } else {
                    Image img = images[0];
                    if (img != null) {
                        img.dispose();
                    }
                }
            }
        });
    }

    /**
     * With a storage location, the file is named by the hash, so a later download for the same
     * account overwrites it; otherwise a temporary file with the hash as prefix is created and
     * marked for deletion on exit. Missing parent folders are created.
     */
    private File createAvatarStorageFile(final String emailHash,
            HttpRequest request) throws IOException {
        File file;
        if (avatarStorageLocation != null) {
            file = avatarStorageLocation.append(emailHash).toFile();
        } else {
            file = File.createTempFile(emailHash, ""); //$NON-NLS-1$
            file.deleteOnExit();
        }
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return file;
    }

    /**
     * The stack's control becomes the page body; showPage later creates the welcome and folder
     * pages inside its stack composite.
     */
    private Control createBody(Composite parent) {
        PageStack stack = new PageStack();
        stack.createControl(parent);
        stack.getControl().setBackground(parent.getBackground());
        bodyStack = stack;
        return stack.getControl();
    }

    /**
     * Opens the account dialog on this page's shell; with no account nothing happens.
     */
    private void openAccountInfo() {
        if (account != null) {
            new AccountInfoDialog(getControl().getShell(), account).open();
        }
    }

    private void handleDispose() {
        library.removeLibraryListener(libraryListener);
    }

    /**
     * Used after sign-in changes: refreshes everything updateWithContent covers and restarts the
     * avatar from the default picture, downloading it again for the current account.
     */
    private void updateAll() {
        updateWithContent(library.getUserName(), library.isSyncing(),
                library.getGlobalSyncError(), null);
        updateAvatarLabel();
    }

    /**
     * Order matters: the sync state and breadcrumb are rebuilt first, then the body page is chosen
     * and refreshed, then focus and selection are restored. The breadcrumb rebuild disposes path
     * labels, which is why focus is checked beforehand and given back afterwards.
     * Display.getCurrent must be non-null here, so this runs only on the UI thread.
     */
    private void updateWithContent(String userName, boolean syncing,
            String syncError, Object selected) {
        boolean hadFocus = SWTUtils.isInside(getControl(),
                Display.getCurrent().getFocusControl());
        updateSyncStatus(userName, syncing, syncError);
        updateTitleBar();
        showPage();
        if (collectionPage != null)
            collectionPage.updatePage();
        if (hadFocus) {
            setFocus();
        }
        // Only a folder target is selected in the folder page; other targets, and null, leave its
        // selection as it is.
        if (selected instanceof SeawindFolder) {
            if (collectionPage != null) {
                ISelectionProvider selectionProvider = collectionPage
                        .getAdapter(ISelectionProvider.class);
                if (selectionProvider != null)
                    selectionProvider
                            .setSelection(new StructuredSelection(selected));
            }
        }
    }

    /**
     * The root folder is read under the library's folder lock. The welcome page is shown when the
     * root is empty, or when it has no subfolders and the working set holds no workbooks;
     * otherwise the folder page. Each page is created once on first need and kept, so later
     * switches only bring it to the top.
     */
    private void showPage() {

        SeawindFolder rootFolder;
        synchronized (library.getSeawindFolderLock()) {
            rootFolder = library.getSeawindFolderManager()
                    .getRootSeawindFolder();
        }

        if (rootFolder.isEmpty() || (rootFolder.getFolders().size() == 0
                && library.getWorkingSet().getWorkbooks().size() == 0)) {
            if (welcomePage == null) {
                welcomePage = new WelcomePage();
                welcomePage.createControl(bodyStack.getStackComposite());
            }
            bodyStack.showPage(welcomePage);
        } else {
            if (collectionPage == null) {
                collectionPage = new CloudMapFolderPage(context, library);
                collectionPage.createControl(bodyStack.getStackComposite());
            }
            bodyStack.showPage(collectionPage);
        }

    }

    /**
     * The current folder is read under the folder lock and the breadcrumb is rebuilt from it. New
     * folders can be created only while the current folder is the root, compared by path.
     */
    private void updateTitleBar() {
        SeawindFolder input;

        synchronized (library.getSeawindFolderLock()) {
            SeawindFolderManager manager = library.getSeawindFolderManager();
            input = manager.getSeawindFolder(manager.getCurrentFolderPath());
        }

        updatePathSection(input);
        newFolderButton.setEnabled(input != null
                && input.getPath().equals(library.getSeawindFolderManager()
                        .getRootSeawindFolder().getPath()));

        if (input != null) {
            int mapCount = getCoundOfMaps(input);
            // Counts of 0 and 1 use the singular message and counts above 1 the plural one; both
            // get the count as the bind argument.
            contentSummaryLabel.setText(NLS.bind(
                    mapCount > 1
                            ? SeawindMessages.CloudDashboardPage_LibrarySummary_withMapCount_items
                            : SeawindMessages.CloudDashboardPage_LibrarySummary_withMapCound_item,
                    mapCount));
        }
        // Lays out the whole title bar again, since path labels and the summary text may have
        // changed size.
        titleBar.layout(true, true);
    }

    /**
     * Counts the files of this folder only, not of its subfolders, that match a workbook reference
     * in the library; a file without a matching reference is not counted. Each file scans all
     * references, so the cost grows with files times references. Example: three files of which two
     * have references give 2.
     */
    private int getCoundOfMaps(SeawindFolder folder) {
        Collection<Object> elements = new ArrayList<Object>();
        Set<SeawindFile> files = folder.getFiles();
        for (SeawindFile sf : files) {
            IWorkbookRef workbookRef = findWorkbookRef(sf.getIdentifier());
            if (workbookRef != null)
                elements.add(workbookRef);
        }
        return elements.size();
    }

    /**
     * Linear search that returns the first reference whose URI yields the given id, or null when
     * none does.
     */
    private IWorkbookRef findWorkbookRef(String id) {
        Collection<IWorkbookRef> workbooks = library.getWorkbookRefs();
        for (IWorkbookRef workbook : workbooks) {
            if (id.equals(URIUtils.getWorkbookIdFromURI(workbook.getURI()))) {
                return workbook;
            }
        }
        return null;
    }

    /**
     * Builds the chain from the current folder upward through getOwnedParent, inserting each
     * folder at the front so the list runs root first; for example, B inside A inside the root
     * gives [root, A, B]. A null input gives an empty list and no labels. Redraw stays off while
     * labels are disposed and recreated, which can happen several times inside ellipsis.
     */
    private void updatePathSection(SeawindFolder input) {
        pathComposite.setRedraw(false);

        List<SeawindFolder> folders = new ArrayList<SeawindFolder>();
        SeawindFolder folder = input;
        while (folder != null) {
            folders.add(0, folder);
            folder = folder.getOwnedParent();
        }
        folders = ellipsis(folders);
        showPath(folders);

        pathComposite.setRedraw(true);
    }

    /**
     * Lists of up to four entries are kept as they are. Longer ones are first laid out in full; if
     * the left side then needs more width than it has, the entry after the root becomes
     * EMPTY_FOLDER, and entries after the placeholder are dropped one by one, measuring again each
     * time, while the list still overflows and has more than four entries. Example: [root, A, B,
     * C, D, E] becomes [root, ..., B, C, D, E], then [root, ..., C, D, E], and at worst [root,
     * ..., D, E].
     */
    private List<SeawindFolder> ellipsis(List<SeawindFolder> folders) {
        if (folders.size() <= 4)
            return folders;

        showPath(folders);
        if (!isOverLength())
            return folders;

        // Adding at index 1 moves the first folder after the root to index 2, and removing index 2
        // drops it, so the net effect replaces index 1 with the placeholder.
        folders.add(1, EMPTY_FOLDER);
        folders.remove(2);
        showPath(folders);

        while (isOverLength() && folders.size() > 4) {
            folders.remove(2);
            showPath(folders);
        }

        return folders;
    }

    /**
     * Removes all old path widgets first. A single entry is shown under the cloud title; in longer
     * lists the root is represented only by the back label, and each later entry gets a separator
     * (from the second on), a path label and a count label. The grid then gets one column per
     * child, so everything sits in one row.
     */
    private void showPath(List<SeawindFolder> folders) {
        for (Control child : pathComposite.getChildren())
            child.dispose();

        // A lone root entry is also the tail, so it is drawn with the tail color.
        if (folders.size() == 1) {
            String relatedPath = folders.get(0).getPath();
            boolean tail = folders.size() == 1;
            createPathLabel(pathComposite,
                    SeawindMessages.CloudDashboardContentPage_FenbeVo_Cloud,
                    relatedPath, false, tail);
            createNumberOfMapsLabel(pathComposite);
        }

        for (int i = 1; i < folders.size(); i++) {
            String backPath = folders.get(i - 1).getPath();
            if (i == 1) {
                // The back label is created once, before the second entry; later entries get a
                // separator there instead.
                backLabel = createBackLabel(pathComposite);
            } else if (i > 1) {
                createPathSeparator(pathComposite);
            }

            // setBackPath adds another mouse-up listener to the same back label in every
            // iteration, so one release calls setCurrentFolderPath once per entry after the root,
            // in list order, the last call using the entry just before the tail.
            setBackPath(backPath, backLabel);

            SeawindFolder folder = folders.get(i);
            String relatedPath = folder.getPath();
            boolean ellipsis = folder == EMPTY_FOLDER;
            boolean tail = i == folders.size() - 1;
            createPathLabel(pathComposite, folder.getTitle(), relatedPath,
                    ellipsis, tail);
            // A count label follows every entry, and each one replaces contentSummaryLabel, so
            // only the last one, next to the tail, receives the map count text in updateTitleBar.
            createNumberOfMapsLabel(pathComposite);
        }
        ((GridLayout) pathComposite.getLayout()).numColumns = pathComposite
                .getChildren().length;
    }

    /**
     * Compares the preferred width of the left title bar side with its actual width. A width of 0
     * means it has not been laid out yet, and that counts as not too long, so nothing is elided
     * before the first layout.
     */
    private boolean isOverLength() {
        Composite leftBar = pathComposite.getParent().getParent();
        Point size = leftBar.getSize();
        Point size2 = leftBar.computeSize(-1, -1);
        return size.x == 0 ? false : size2.x > size.x;
    }

    /**
     * On Mac the label gets a top margin of 2 and font height 11, elsewhere 0 and 9. The created
     * font is freed with resources, while the text color comes from the global JFace registry.
     */
    private void createNumberOfMapsLabel(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setBackground(parent.getBackground());
        container.setForeground(parent.getForeground());
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, true).applyTo(container);
        GridLayoutFactory.fillDefaults()
                .extendedMargins(0, 0, Util.isMac() ? 2 : 0, 0)
                .applyTo(container);
        Label label = new Label(container, SWT.NONE);
        label.setBackground(parent.getBackground());
        label.setForeground(JFaceResources.getResources().get(
                ColorUtils.toDescriptor("#8f8f8f"))); //$NON-NLS-1$
        label.setFont(resources.createFont(FontDescriptor.createFrom(FontUtils
                .newHeight(label.getFont().getFontData(), Util.isMac() ? 11 : 9))));
        this.contentSummaryLabel = label;
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(false, true).applyTo(label);
    }

    /**
     * Titles longer than 15 characters show their first 11, then "..." and the last character, 15
     * characters in all, with the full title as tooltip. Example: "Quarterly planning" has 18
     * characters and shows as "Quarterly p...g".
     */
    private void createPathLabel(Composite parent, final String text,
            final String path, boolean ellipsis, final boolean tail) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setBackground(parent.getBackground());
        container.setForeground(parent.getForeground());
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, true).applyTo(container);
        GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 0)
                .applyTo(container);

        final Label label = new Label(container, SWT.NONE);
        label.setBackground(parent.getBackground());
        final Color foreground = (Color) resources.get(
                ColorUtils.toDescriptor(tail ? "#000000" : "#929292")); //$NON-NLS-1$ //$NON-NLS-2$
        label.setForeground(foreground);
        label.setFont((Font) JFaceResources.getResources().get(
                JFaceResources.getHeaderFontDescriptor().increaseHeight(-1)));
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(false, true).applyTo(label);
        String showText = text;
        if (!ellipsis) {
            label.setToolTipText(text);
            showText = text.length() <= 15 ? text
                    : text.substring(0, 11) + "..." + text.substring(text.length() - 1); //$NON-NLS-1$
            label.setText(showText);
        } else {
            label.setText("..."); //$NON-NLS-1$
        }
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(false, true).applyTo(label);
        // The placeholder gets no hover or click handling. For real entries, hovering changes the
        // text color, and releasing the mouse makes that folder current, the tail included even
        // though it is already current.
        if (!ellipsis) {
            label.addMouseTrackListener(new MouseTrackListener() {

                @Override
                public void mouseHover(MouseEvent e) {
                    return;
                }

                @Override
                public void mouseExit(MouseEvent e) {
                    label.setForeground(foreground);
                }

                @Override
                public void mouseEnter(MouseEvent e) {
                    label.setForeground(resources.get(ColorUtils
                            .toDescriptor(tail ? "#4c4c4c" : "#a7a7a7"))); //$NON-NLS-1$ //$NON-NLS-2$
                }
            });

            label.addMouseListener(new MouseListener() {

                @Override
                public void mouseUp(MouseEvent e) {
                    library.setCurrentFolderPath(path);
                }

                @Override
                public void mouseDown(MouseEvent e) {
                }

                @Override
                public void mouseDoubleClick(MouseEvent e) {
                }
            });
        }
    }

    /**
     * Image-only separator placed between two breadcrumb entries.
     */
    private void createPathSeparator(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setBackground(parent.getBackground());
        container.setForeground(parent.getForeground());
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .applyTo(container);
        GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 0)
                .applyTo(container);
        Label separatorlabel = new Label(container, SWT.NONE);
        separatorlabel.setBackground(parent.getBackground());
        separatorlabel.setForeground(parent.getForeground());
        separatorlabel.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor("path_split.png"))); //$NON-NLS-1$
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER)
                .grab(true, true).applyTo(separatorlabel);
    }

    /**
     * Builds only the icon and its hover swap; the navigation listeners are added afterwards by
     * setBackPath.
     */
    private Label createBackLabel(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setBackground(parent.getBackground());
        container.setForeground(parent.getForeground());
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                .applyTo(container);
        GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 0)
                .applyTo(container);
        final Label backLabel = new Label(container, SWT.NONE);
        backLabel.setBackground(parent.getBackground());
        backLabel.setForeground(parent.getForeground());
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        backLabel.setLayoutData(gridData);
        backLabel.setImage(resources
                .get(SeawindUIPlugin.getImageDescriptor("ic_back.png"))); //$NON-NLS-1$
        backLabel.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseExit(MouseEvent e) {
                backLabel.setImage(resources.get(
                        SeawindUIPlugin.getImageDescriptor("ic_back.png"))); //$NON-NLS-1$
            }

            public void mouseEnter(MouseEvent e) {
                backLabel.setImage(resources.get(
                        SeawindUIPlugin.getImageDescriptor("ic_back_hover.png"))); //$NON-NLS-1$
            }
        });
        return backLabel;
    }

    /**
     * Each call adds a new listener and keeps the earlier ones; they all go away when the next
     * showPath disposes the label.
     */
    private void setBackPath(final String path, Label backLabel) {
        backLabel.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                library.setCurrentFolderPath(path);
            }
        });
    }

    /**
     * The avatar tooltip is the user name, or empty when there is none. The animation runs exactly
     * while syncing is true, and the error icon is visible only for a non-null error, whose text
     * becomes its tooltip.
     */
    private void updateSyncStatus(String userName, boolean syncing,
            String syncError) {
        accountItem.setToolTipText(userName == null ? "" : userName); //$NON-NLS-1$

        if (syncing) {
            startSyncingAnimation();
            syncButton.setToolTipText(
                    SeawindMessages.CloudDashboardPage_SyncButton_text_whenSyncing);
        } else {
            cancelSyncingAnimation();
            syncButton.setToolTipText(
                    SeawindMessages.CloudDashboardPage_SyncButton_text);
        }

        syncErrorLabel.setToolTipText(syncError);

        boolean visible = syncError != null;
        syncErrorLabel.setVisible(visible);

        titleBar.layout(true, true);
    }

    /**
     * The first frame comes after 50 ms and then one every 50 ms on the timer's own thread; with
     * 10 frames one full turn of the icon takes about 500 ms.
     */
    private void startSyncingAnimation() {
        if (timer == null) {
            timer = new Timer();
            count = 0;
            TimerTask task = createSyncingAnimationTask(syncButton, 10);
            timer.schedule(task, 50, 50);
        }
    }

    /**
     * Runs on every update that is not syncing, so it also posts the icon reset when no animation
     * was running.
     */
    private void cancelSyncingAnimation() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (syncButton != null && !syncButton.isDisposed())
            syncButton.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (syncButton != null && !syncButton.isDisposed())
                        syncButton.setImage(resources.get(SeawindUIPlugin
                                .getImageDescriptor("ic_sync.png"))); //$NON-NLS-1$
                }
            });
    }

    /**
     * Each tick switches to the UI thread with syncExec and shows frame count % totalImage; for
     * example, count 23 with 10 frames shows syncing/sync_3.png. If the label is gone, the task
     * cancels the timer itself.
     */
    private TimerTask createSyncingAnimationTask(final Label imageLabel,
            final int totalImage) {
        final Display display = imageLabel.getDisplay();
        return new TimerTask() {
            @Override
            public void run() {
                if (display == null) {
                    timer.cancel();
                    timer = null;
                    return;
                }
                display.syncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (imageLabel != null && !imageLabel.isDisposed()) {
                            String imagePath = "sync_" + count % totalImage //$NON-NLS-1$
                                    + ".png"; //$NON-NLS-1$
                            imageLabel.setImage(resources
                                    .get(SeawindUIPlugin.getImageDescriptor(
                                            "syncing/" //$NON-NLS-1$
                                                    + imagePath)));
                            count++;
                        } else {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Posts updateAll to the UI thread while the control and display are still alive, so signing
     * in refreshes the whole title bar and downloads the avatar for the account.
     */
    public void onAuthenticated(IAccount account) {
        final Control control = getControl();
        if (control == null || control.isDisposed())
            return;
        final Display display = control.getDisplay();
        if (display == null || display.isDisposed())
            return;
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (control.isDisposed())
                    return;
                updateAll();
            }
        });
    }

    /**
     * Same path as onAuthenticated: signing out also posts updateAll, which resets the avatar to
     * the default picture and refreshes the title bar.
     */
    public void onUnauthenticated(IAccount account) {
        final Control control = getControl();
        if (control == null || control.isDisposed())
            return;
        final Display display = control.getDisplay();
        if (display == null || display.isDisposed())
            return;
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (control.isDisposed())
                    return;
                updateAll();
            }
        });
    }

    /**
     * Imports one workbook file into the cloud library as a new workbook named after the source.
     * The work is split into 100 units: 39 for opening the source, 60 for the import, and one unit
     * kept for closing it, which happens in finally even when opening or importing fails.
     */
    private void importFrom(final URI sourceURI) {
        final IWorkbookRef sourceWorkbookRef = MindMapUIPlugin.getDefault()
                .getWorkbookRefFactory().createWorkbookRef(sourceURI, null);

        // The parent shell is the active shell of the current display, so this must run on the UI
        // thread; the runnable is forked and can be cancelled.
        final ProgressMonitorDialog runner = new ProgressMonitorDialog(
                Display.getCurrent().getActiveShell());
        runner.setCancelable(true);
        runner.setOpenOnRun(false);

        SafeRunner.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                try {
                    runner.run(true, true, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            SubMonitor subMonitor = SubMonitor.convert(monitor,
                                    100);
                            boolean closed = false;

                            try {
                                sourceWorkbookRef.open(subMonitor.newChild(39));
                                String sourceName = sourceWorkbookRef.getName();

                                SeawindLibrary library = SeawindUIPlugin
                                        .getSeawindLibrary();

                                // The target library is the one returned by
                                // SeawindUIPlugin.getSeawindLibrary, not the page's library field.
                                URI newWorkbookURI = library
                                        .createNewWorkbookRefURI(sourceName,
                                                false);
                                IWorkbookRef newWorkbookRef = library
                                        .createWorkbookRef(newWorkbookURI, null,
                                                false);
                                Assert.isTrue(newWorkbookRef != null);

                                newWorkbookRef.importFrom(subMonitor.newChild(60),
                                        sourceWorkbookRef);

                            } finally {
                                if (!closed) {
                                    // setWorkRemaining(1) resizes whatever work is left, so the
                                    // close step always gets one unit whether or not the earlier
                                    // steps used theirs.
                                    subMonitor.setWorkRemaining(1);
                                    sourceWorkbookRef
                                            .close(subMonitor.newChild(1));
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // Cancelling the dialog ends the import without any message.
                    return;
                }
            }

            @Override
            public void handleException(Throwable e) {
                // The CoreException is searched through the cause chain; its type selects a
                // warning dialog, silence, or the default SafeRunnable handling for anything else.
                CoreException coreEx = getCoreException(e);
                if (coreEx != null) {
                    int exType = coreEx.getType();
                    // 17: wrong password for an encrypted workbook
                    if (exType == 17) {
                        MessageDialog.openWarning(
                                Display.getCurrent().getActiveShell(),
                                SeawindMessages.CloudDashboardPage_ImportErrorDialog_title,
                                NLS.bind(
                                        SeawindMessages.CloudDashboardPage_ImportErrorDialog_WrongPassword_message_withWorkbookName,
                                        sourceWorkbookRef.getName()));
                        return;
                    } else if (exType == 100) {
                        // Errors of this type end the import without any message.
                        return;
                    }
                }
                super.handleException(e);
            }
        });
    }

    /**
     * Walks the cause chain recursively and returns the first CoreException found, the given
     * throwable itself included, or null when the chain ends without one.
     */
    private CoreException getCoreException(Throwable e) {
        if (e == null)
            return null;
        if (e instanceof CoreException)
            return (CoreException) e;
        return getCoreException(e.getCause());
    }

    /**
     * Lets the user choose several files, and an empty choice does nothing. All URIs are collected
     * before any import runs; the imports then run one after another, each in its own progress
     * dialog.
     */
    private void importFenbeVoFiles() {
        List<File> sourceFiles = DialogUtils.openFenbeVoFiles(
                Display.getCurrent().getActiveShell(), SWT.MULTI);
        if (sourceFiles.isEmpty()) {
            return;
        }

        List<URI> sourceURIs = new ArrayList<URI>(sourceFiles.size());
        for (File file : sourceFiles) {
            sourceURIs.add(file.toURI());
        }

        for (URI sourceURI : sourceURIs) {
            importFrom(sourceURI);
        }
    }
}
