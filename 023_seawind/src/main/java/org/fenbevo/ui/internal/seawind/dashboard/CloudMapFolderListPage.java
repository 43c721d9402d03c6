/*
 * Shows the contents of one cloud folder as a sortable three-column table: workbook references and
 * subfolders, each with a name, a type label and a modification time. update() builds the rows
 * from the folder manager's current path, and refresh() applies the sort order persisted in the
 * dashboard context. The inner label provider draws a sync-state icon for each row, and a folder's
 * icon is derived recursively from the states of its children. Opening a row either navigates into
 * a folder or opens a workbook. A slow second click on a selected row, or a runnable stored in the
 * shell's data, starts an inline rename that ends on Enter, Escape or focus loss.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.internal.seawind.handlers.OpenCloudWorkbooksHandler;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.views.Page;

public class CloudMapFolderListPage extends Page implements SelectionListener {

    /**
     * Shared formatter for the last-modified column, with medium date style and short time style
     * in the default locale; both label paths format epoch milliseconds through it.
     */
    private static final DateFormat DATE_TIME_FORMAT = DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private static final String IMAGE_EMPTY = "empty.png"; //$NON-NLS-1$

    private static final String IMAGE_MAP_SYCNED = "ic_map_finish.png"; //$NON-NLS-1$
    private static final String IMAGE_MAP_SYCN_ERROR = "ic_map_error.png"; //$NON-NLS-1$
    private static final String IMAGE_MAP_SYCNCING = "ic_map_sync.png"; //$NON-NLS-1$

    private static final String IMAGE_FOLDER_SYNCING = "ic_fd_sync.png"; //$NON-NLS-1$
    private static final String IMAGE_FOLDER_SYCNED = "ic_fd_finish.png"; //$NON-NLS-1$
    private static final String IMAGE_FOLDER_SYCN_ERROR = "ic_fd_error.png"; //$NON-NLS-1$

    private static final String IMAGE_MAP_DOWNLOADING = "ic_map_download.png"; //$NON-NLS-1$
    private static final String IMAGE_MAP_UPLOADING = "ic_map_upload.png"; //$NON-NLS-1$
    private static final String IMAGE_FOLDER_DOWNLOADING = "ic_fd_download.png"; //$NON-NLS-1$
    private static final String IMAGE_FOLDER_UPLOADING = "ic_fd_upload.png"; //$NON-NLS-1$

    private static final String IMAGE_MAP_DEFAULT = "list_view_map.png"; //$NON-NLS-1$

    /**
     * Hex color string for the text of column 2, turned into a managed Color by getForeground.
     */
    private static final String COLOR_MODIFICATION_TIME = "#8f8f8f"; //$NON-NLS-1$

    /**
     * Supplies text, icon and text color per cell. The column indices 0, 1 and 2 must match the
     * order in which initFolderListViewer creates the name, type and last-modified columns.
     */
    private class ListPageLabelProvider extends LabelProvider
            implements ITableLabelProvider, ITableColorProvider {

        /**
         * Sends folders and workbook references to their own column formatter; any other element
         * type gets null text.
         */
        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof SeawindFolder) {
                return initFolderElements(element, columnIndex);
            } else if (element instanceof SeawindWorkbookRef) {
                return initMapElements(element, columnIndex);
            }
            return null;
        }

        /**
         * Only column 0 shows an icon. Elements that are neither folder nor workbook reference get
         * the default map image, and every image is held by the page's resource manager, so it is
         * freed with the table's parent composite.
         */
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            if (columnIndex != 0) {
                return null;
            }
            if (element instanceof SeawindFolder) {
                return getStateImageOfFolder((SeawindFolder) element);
            } else if (element instanceof SeawindWorkbookRef) {
                return getStateImageOfWorkbook((SeawindWorkbookRef) element);
            }
            return resource.get(SeawindUIPlugin
                    .getImageDescriptor(IMAGE_MAP_DEFAULT));
        }

        /**
         * The name is prefixed with two spaces, which keeps it apart from the state icon in column
         * 0; a null name shows the localized untitled-workbook text instead.
         */
        private String initMapElements(Object element, int columnIndex) {
            SeawindWorkbookRef wbRef = (SeawindWorkbookRef) element;
            switch (columnIndex) {
            case 0:
                String text = ((IWorkbookRef) element).getName();
                if (text == null)
                    return new StringBuilder("  ") //$NON-NLS-1$
                            .append(SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName)
                            .toString();
                return new StringBuilder("  ").append(wbRef.getName()) //$NON-NLS-1$
                        .toString();
            case 1:
                return SeawindMessages.CloudMapFolderListPage_Type_Workbook;
            case 2:
                return DATE_TIME_FORMAT
                        .format(new Date(wbRef.getModificationTime()));
            default:
                return ""; //$NON-NLS-1$
            }
        }

        /**
         * Case 2 falls through to default when the modification time is 0, so a folder with no
         * recorded time shows "-", as do any column indices past 2.
         */
        private String initFolderElements(Object element, int columnIndex) {
            SeawindFolder folder = (SeawindFolder) element;
            switch (columnIndex) {
            case 0:
                return new StringBuilder("  ").append(folder.getTitle()) //$NON-NLS-1$
                        .toString();
            case 1:
                return SeawindMessages.CloudMapFolderListPage_Type_Folder;
            case 2:
                if (folder.getModificationTime() != 0) {
                    return DATE_TIME_FORMAT
                            .format(new Date(folder.getModificationTime()));
                }
            default:
                return "-"; //$NON-NLS-1$
            }
        }

        /**
         * Maps the state from getStateOfObject to a map icon. The IN_SYNCING case and any
         * unmatched value, such as the 2 returned for an unknown sync type, share the syncing
         * icon.
         */
        private Image getStateImageOfWorkbook(SeawindWorkbookRef wbRef) {
            ImageDescriptor imgDesc = null;
            switch (getStateOfObject(wbRef)) {
            case IN_SYNCED:
                imgDesc = SeawindUIPlugin.getImageDescriptor(IMAGE_MAP_SYCNED);
                break;
            case IN_SYNCERROR:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_MAP_SYCN_ERROR);
                break;
            case DOWNLOAD:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_MAP_DOWNLOADING);
                break;
            case UPLOAD:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_MAP_UPLOADING);
                break;
            case IN_SYNCING:
            default:
                imgDesc = SeawindUIPlugin.getImageDescriptor(IMAGE_MAP_SYCNCING);
                break;
            }
            return resource.get(imgDesc);
        }

        /**
         * A folder's state comes from getSeawindFolderState, so only FOLDER_DOWNLOAD and
         * FOLDER_UPLOAD appear here, never the plain DOWNLOAD or UPLOAD flags. Values outside the
         * listed cases fall back to the syncing icon.
         */
        private Image getStateImageOfFolder(SeawindFolder folder) {
            ImageDescriptor imgDesc = null;
            switch (getSeawindFolderState(folder)) {
            case FOLDER_DOWNLOAD:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_DOWNLOADING);
                break;
            case FOLDER_UPLOAD:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_UPLOADING);
                break;
            case IN_SYNCING:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_SYNCING);
                break;
            case IN_SYNCED:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_SYCNED);
                break;
            case IN_SYNCERROR:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_SYCN_ERROR);
                break;
            default:
                imgDesc = SeawindUIPlugin
                        .getImageDescriptor(IMAGE_FOLDER_SYNCING);
                break;
            }
            return resource.get(imgDesc);
        }

        /**
         * Returns one flag bit for a workbook. It checks in this order: not syncing gives
         * IN_SYNCED, a non-null sync error gives IN_SYNCERROR, and otherwise the status type picks
         * IN_SYNCING, DOWNLOAD or UPLOAD. A syncing workbook with any other status type, and any
         * element that is neither workbook nor folder, yields 2, which matches none of the flag
         * constants.
         */
        private int getStateOfObject(Object input) {
            if (input instanceof SeawindWorkbookRef) {
                SeawindWorkbookRef wbRef = (SeawindWorkbookRef) input;
                int type = wbRef.getSyncStatusType();
                if (!wbRef.isSyncing())
                    return IN_SYNCED;
                if (wbRef.getSyncError() != null) {
                    return IN_SYNCERROR;
                }
                if (type == SeawindWorkbookRef.SYNC_STATUS_SYNCING) {
                    return IN_SYNCING;
                } else if (type == SeawindWorkbookRef.SYNC_STATUS_DOWNLOADING) {
                    return DOWNLOAD;
                } else if (type == SeawindWorkbookRef.SYNC_STATUS_UPLOADING) {
                    return UPLOAD;
                }
            } else if (input instanceof SeawindFolder) {
                return getSeawindFolderState((SeawindFolder) input);
            }
            return 2;
        }

        /**
         * Combines the children's state bits with OR. For example, children in DOWNLOAD (0x100)
         * and IN_SYNCED (0x40) give 0x140, which equals no single flag, so the folder shows
         * IN_SYNCED. Only children that all share one of DOWNLOAD, UPLOAD or IN_SYNCING produce
         * that folder state. An empty folder keeps 0 and reads as synced. The method recurses into
         * subfolders through getStateOfObject and getInput, and each call rescans the library.
         */
        private int getSeawindFolderState(SeawindFolder folder) {
            ArrayList<Object> input = getInput(folder);
            Iterator<Object> iterator = input.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                int state = getStateOfObject(obj);
                count = count | state;
                // Returns as soon as any child, at any depth, reports an error, so one failing
                // workbook marks every enclosing folder with the error icon.
                if ((count & IN_SYNCERROR) != 0) {
                    return IN_SYNCERROR;
                }
            }
            // A subfolder contributes FOLDER_DOWNLOAD (0x400), not DOWNLOAD, so a parent whose
            // only child is a downloading folder falls through to IN_SYNCED.
            if (count == DOWNLOAD)
                return FOLDER_DOWNLOAD;
            if (count == UPLOAD)
                return FOLDER_UPLOAD;
            if (count == IN_SYNCING)
                return IN_SYNCING;
            return IN_SYNCED;
        }

        /**
         * Only the last-modified column gets its own text color; null keeps the table default for
         * the other columns.
         */
        @Override
        public Color getForeground(Object element, int columnIndex) {
            if (columnIndex == 2) {
                return resource.get(
                        ColorUtils.toDescriptor(COLOR_MODIFICATION_TIME));
            }
            return null;
        }

        @Override
        public Color getBackground(Object element, int columnIndex) {
            return null;
        }
    }

    /**
     * Created in initFolderListViewer; refresh and getAdapter check it for null because they can
     * run before doCreateControl.
     */
    private TableViewer folderListViewer;

    /**
     * Provides the context menu registration, the selection provider hookup and the persisted sort
     * state read in refresh.
     */
    private IDashboardContext context;

    /**
     * Element of the last single click. A second single click on the same element schedules a
     * rename, and a double or right click clears it.
     */
    private Object beforeSelection = null;

    private SeawindLibrary library;

    /**
     * Element being renamed, set by startRename and read by finishRename and updateFolderOrMapName
     * while the editor is open.
     */
    private Object source;

    /**
     * Parent for which a dispose listener clearing the rename helpers was last added, so repeated
     * update calls add it only once per parent.
     */
    private Composite renameHelperParent;

    /**
     * Created on the first createFolderListViewer call and owned by the page's composite; all
     * icons, colors and fonts here come from it and are released when that composite is disposed.
     */
    private LocalResourceManager resource;

    private static final String TABLE_BACKGROUND_GRAY = "#FAFAFA"; //$NON-NLS-1$
    private static final String TABLE_SELECTION_COLOR_BLUE = "#0070D8"; //$NON-NLS-1$
    private static final String IMAGE_TABLE_BACK_COLOR = "color.png"; //$NON-NLS-1$

    /**
     * State values are distinct single bits, so getSeawindFolderState can OR them together and
     * test them with a mask.
     */
    private static final int IN_SYNCING = 0x00000020;
    private static final int IN_SYNCED = 0x00000040;
    private static final int IN_SYNCERROR = 0x00000080;

    private static final int DOWNLOAD = 0x00000100;
    private static final int UPLOAD = 0x00000200;

    private static final int FOLDER_DOWNLOAD = 0x00000400;
    private static final int FOLDER_UPLOAD = 0x00000800;

    public CloudMapFolderListPage(IDashboardContext context,
            SeawindLibrary library) {
        this.context = context;
        this.library = library;
    }

    /**
     * Builds a composite that fills the parent and takes its background, then puts the table
     * inside it. The returned composite is the page control.
     */
    @Override
    public Control doCreateControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        gridData.horizontalIndent = 0;
        composite.setLayoutData(gridData);
        composite.setBackground(parent.getBackground());
        GridLayoutFactory.fillDefaults().applyTo(composite);

        createFolderListViewer(composite);
        return composite;
    }

    /**
     * The resource manager must exist before initFolderListViewer runs, because the name column
     * header asks it for an image. The label provider's column indices depend on the column order
     * set up there.
     */
    private void createFolderListViewer(Composite composite) {
        if (resource == null) {
            resource = new LocalResourceManager(JFaceResources.getResources(),
                    composite);
        }
        /**
         * 初始化folderListViewer
         */
        final Table folderTable = initFolderListViewer(composite);

        /**
         * 设置Label和Content provider
         */
        this.folderListViewer.setLabelProvider(new ListPageLabelProvider());
        this.folderListViewer.setContentProvider(new ArrayContentProvider());

        /**
         * 初始化列表的属性
         */
        configFolderTable(folderTable);
        /**
         * 设置右键菜单
         */
        context.registerContextMenu(folderListViewer.getTable(),
                "org.fenbevo.ui.popup.dashboard.cloud.mapCollection"); //$NON-NLS-1$

    }

    /**
     * Creates three columns: name (700 px, resizable and movable), type (100 px, centered) and
     * last modified (200 px, centered). Only the name and last-modified headers report clicks to
     * widgetSelected, so clicking the type header does not sort.
     */
    private Table initFolderListViewer(Composite composite) {
        this.folderListViewer = new TableViewer(composite,
                SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        Table folderTable = this.folderListViewer.getTable();
        TableLayout tableLayout = new TableLayout();
        folderTable.setLayout(tableLayout);

        GridData tableGDdata = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        folderTable.setLayoutData(tableGDdata);
        folderTable.setHeaderVisible(true);
        folderTable.setLinesVisible(false);

        final TableViewerColumn viewColumn = new TableViewerColumn(
                this.folderListViewer, SWT.NONE);
        TableColumn nameCol = viewColumn.getColumn();
        nameCol.setResizable(true);
        nameCol.setMoveable(true);
        nameCol.setText(new StringBuilder("  ").append( //$NON-NLS-1$
                SeawindMessages.CloudMapFolderListPage_Title_Name).toString());
        nameCol.setWidth(700);
        nameCol.setImage(resource
                .get(SeawindUIPlugin.getImageDescriptor(IMAGE_EMPTY)));

        TableColumn typeCol = new TableColumn(folderTable, SWT.CENTER);
        typeCol.setWidth(100);
        typeCol.setText(SeawindMessages.CloudMapFolderListPage_Title_Type);

        TableColumn modificationTime = new TableColumn(folderTable, SWT.CENTER);
        modificationTime.setText(
                SeawindMessages.CloudMapFolderListPage_Title_LastModified);
        modificationTime.setWidth(200);
        modificationTime.addSelectionListener(this);

        nameCol.addSelectionListener(this);
        return folderTable;
    }

    /**
     * Wires the open, mouse, measure, erase, resize and selection handling onto the table in one
     * place, and applies the background color and font.
     */
    private void configFolderTable(final Table folderTable) {
        /**
         * 设置表格里的打开事件
         */
        configViewerOpenListener();
        /**
         * 设置列表里的点击事件和renameAction
         */
        conifgMouseAction(folderTable);
        /**
         * 设置表格高度
         */

        setTableHeight(folderTable);
        /**
         * 设置table back ground 颜色
         */
        setTableBackColor(folderTable);
        /**
         * 自动设置列宽
         */
        aotuColWidth(folderTable);
        /**
         * 选中行时使用蓝色背景
         */
        customTableSectionStyle(folderTable);

        setSection(folderTable);
        configTableFont(folderTable);
    }

    /**
     * Re-creates the table's current font through the resource manager with a relative height of
     * 0, so the font object is owned and freed by the page.
     */
    private void configTableFont(Table folderTable) {
        folderTable.setFont(resource.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(
                        folderTable.getFont().getFontData(), 0))));
    }

    /**
     * On every mouse press the viewer becomes the dashboard's selection provider. getAdapter
     * returns the TableViewer because it implements ISelectionProvider.
     */
    private void setSection(Table folderTable) {
        folderTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                context.setSelectionProvider(
                        getAdapter(ISelectionProvider.class));
            }
        });
    }

    /**
     * Custom-paints selected rows. It fills the whole client width with the selection color, sets
     * white text, and clears the SELECTED bit so the platform does not draw its own selection over
     * the fill. Unselected rows return early and keep default painting.
     */
    private void customTableSectionStyle(final Table folderTable) {
        folderTable.addListener(SWT.EraseItem, new Listener() {
            public void handleEvent(Event event) {
                if ((event.detail & SWT.SELECTED) == 0)
                    return;
                int clientWidth = folderTable.getClientArea().width;
                Color selectionColor = resource
                        .get(ColorUtils.toDescriptor(TABLE_SELECTION_COLOR_BLUE));
                GC gc = event.gc;
                gc.setBackground(selectionColor);
                gc.fillRectangle(0, event.y, clientWidth, event.height);
                gc.setForeground(ColorConstants.white);
                gc.setBackground(selectionColor);
                event.detail &= ~SWT.SELECTED;
            }

        });
    }

    /**
     * Runs on double click or Enter. Only the first selected element is opened. When
     * canOperateMenu rejects it, the selection is cleared instead, so nothing is opened and the
     * row no longer looks selected.
     */
    private void configViewerOpenListener() {
        folderListViewer.addOpenListener(new IOpenListener() {

            public void open(OpenEvent event) {
                ISelection selection = event.getSelection();
                if (!(selection instanceof IStructuredSelection)) {
                    return;
                }
                Object element = ((IStructuredSelection) selection)
                        .getFirstElement();
                if (!canOperateMenu(element)) {
                    event.getViewer().setSelection(null);
                    return;
                }
                openSelectedItem(element);
            }
        });
    }

    /**
     * 设置鼠标事件
     * 
     * @param folderTable
     */
    private void conifgMouseAction(final Table folderTable) {
        // Tells a slow second click (rename) apart from a double click (open). Clicking row A
        // records it. A later single click on A schedules startRename 200 ms ahead. If that click
        // turns out to be the first half of a double click, mouseDoubleClick cancels the task
        // before the timer runs it.
        folderTable.addMouseListener(new MouseAdapter() {
            /**
             * 用于双击和点击区分
             */
            FutureTask<Integer> task = null;
            Callable call = new Callable() {
                @Override
                public Object call() throws Exception {
                    startRename();
                    return 0;
                }
            };

            @Override
            public void mouseUp(MouseEvent e) {
                // Clicks on empty space below the rows are ignored and leave beforeSelection
                // unchanged.
                final TableItem tableItem = folderTable
                        .getItem(new Point(e.x, e.y));
                if (tableItem == null) {
                    return;
                }
                if (e.count == 2 || e.button == 3) {
                    beforeSelection = null;
                    /**
                     * double click
                     */
                } else {
                    IStructuredSelection selection = (IStructuredSelection) folderListViewer
                            .getSelection();
                    // With several rows selected no rename is armed, because startRename edits a
                    // single row.
                    if (selection.size() > 1) {
                        return;
                    }

                    Object currentSelection = selection.getFirstElement();

                    if (beforeSelection != null
                            && beforeSelection == currentSelection
                            && e.count == 1) {
                        beforeSelection = null;
                        task = new FutureTask<Integer>(call);
                        // timerExec calls the Thread's run method on the UI thread rather than
                        // starting a new thread, so the FutureTask, and with it startRename, runs
                        // where widgets may be created.
                        Thread t1 = new Thread(task);
                        Display.getCurrent().timerExec(200, t1);
                        /**
                         * single click
                         */
                    } else if (e.count == 1) {
                        beforeSelection = currentSelection;
                    }
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                if (task != null && !task.isCancelled()) {
                    task.cancel(true);
                    task = null;
                }

            }
        });
    }

    /**
     * 设置table每一行的高度
     * 
     * @param folderTable
     */
    private void setTableHeight(Table folderTable) {
        // Sets every row to 30 pixels by answering each MeasureItem event.
        folderTable.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                event.height = 30;
            }
        });

    }

    /**
     * 设置表格的背景颜色
     * 
     * @param table
     */
    private void setTableBackColor(Table table) {
        table.setBackground(
                resource.get(ColorUtils.toDescriptor(TABLE_BACKGROUND_GRAY)));
    }

    /**
     * On each resize, splits the width left over after column 0 evenly among the other columns,
     * minus 9 px each. For example, with a 1200 px table, column 0 at 700 and the others at 100
     * and 200, the leftover is 200, so they become 100 + 100 - 9 = 191 and 100 + 200 - 9 = 291.
     * Column 0 never changes, and integer division drops any remainder.
     */
    private void aotuColWidth(final Table table) {
        table.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                int oldTableWidth = 0;
                // The old widths are summed before any column is resized, so every column in the
                // next loop shares the same leftover figure.
                for (int i = 1; i < table.getColumnCount(); i++) {
                    oldTableWidth += table.getColumn(i).getWidth();
                }
                for (int i = 1; i < table.getColumnCount(); i++) {
                    int oldWidth = table.getColumn(i).getWidth();
                    table.getColumn(i)
                            .setWidth((table.getSize().x
                                    - table.getColumn(0).getWidth()
                                    - oldTableWidth)
                                    / (table.getColumnCount() - 1) + oldWidth
                                    - 9);
                }
            }
        });
    }

    /**
     * Opens a text editor over column 0 of the selected row, prefilled with the current folder
     * title or workbook name and fully selected. It ends through finishRename on focus loss, Enter
     * or Escape. A call with nothing selected does nothing.
     */
    private void startRename() {
        source = ((IStructuredSelection) folderListViewer.getSelection())
                .getFirstElement();
        if (source == null) {
            return;
        }

        final Table table = folderListViewer.getTable();

        final Text editor = new Text(table, SWT.SINGLE | SWT.BORDER);

        final TableEditor tableEditor = new TableEditor(table);
        if (source instanceof SeawindFolder) {
            editor.setText(((SeawindFolder) source).getTitle());
        } else if (source instanceof SeawindWorkbookRef) {
            String name = ((SeawindWorkbookRef) source).getName();
            editor.setText(name == null ? "" : name); //$NON-NLS-1$
        }
        editor.setFont(table.getFont());
        editor.selectAll();
        editor.setFocus();

        // The row is found from the table's selection index, while source came from the viewer
        // selection; with one row selected both refer to the same item.
        final TableItem item = table.getItem(table.getSelectionIndex());

        tableEditor.grabHorizontal = true;
        tableEditor.verticalAlignment = SWT.CENTER;

        tableEditor.minimumHeight = editor.getSize().y;
        tableEditor.minimumWidth = editor.getSize().x;
        tableEditor.setEditor(editor, item, 0);
        // Disposing the Text also disposes its TableEditor, so disposeEditor is the only cleanup
        // needed.
        editor.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (tableEditor != null)
                    tableEditor.dispose();
            }
        });

        editor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                finishRename(editor);
            }
        });
        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape takes the same path as Enter, so finishRename compares and applies
                // whatever text is in the editor.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC) {
                    finishRename(editor);
                }
            }

        });
    }

    /**
     * Trims the input and cuts it to at most 223 characters. A rename happens only when the result
     * is non-empty and differs from the trimmed old name; otherwise the editor is just closed.
     * Focus loss after Enter can reach here again for the same editor.
     */
    private void finishRename(Text editor) {
        String newValue = editor.getText().trim();
        if (newValue.length() > 223) {
            newValue = newValue.substring(0, 223);
        }

        String oldValue = ""; //$NON-NLS-1$
        if (source instanceof SeawindFolder) {
            oldValue = ((SeawindFolder) source).getTitle().trim();
        } else if (source instanceof SeawindWorkbookRef) {
            String name = ((SeawindWorkbookRef) source).getName();
            oldValue = name == null ? "" : name.trim(); //$NON-NLS-1$
        }

        if (!("".equals(newValue) || newValue == null || newValue //$NON-NLS-1$
                .equals(oldValue))) {
            updateFolderOrMapName(editor, newValue);
        } else {
            disposeEditor(editor);
        }
    }

    /**
     * Applies the rename through the plugin-wide library, not the library field. The folder path
     * uses an exact, case-sensitive title match against siblings. Workbooks are renamed by their
     * URI. The row label is then updated, the viewer is refreshed and the editor closed, whether
     * or not a rename took place.
     */
    private void updateFolderOrMapName(Text editor, String newValue) {
        if (source instanceof SeawindFolder) {
            SeawindFolder folder = (SeawindFolder) source;
            // a sibling with the same title blocks the rename, as in the grid view
            for (SeawindFolder sibling : folder.getOwnedParent().getFolders()) {
                if (sibling.getTitle().equals(newValue)) {
                    disposeEditor(editor);
                    return;
                }
            }
            SeawindUIPlugin.getSeawindLibrary().renameFolder(folder, newValue);
        } else if (source instanceof IWorkbookRef) {
            IWorkbookRef editable = (IWorkbookRef) source;
            SeawindUIPlugin.getSeawindLibrary()
                    .renameWorkbookRef(editable.getURI(), newValue);
        }
        folderListViewer.update(source, null);
        folderListViewer.refresh();
        disposeEditor(editor);
    }

    /**
     * Fails the Assert on a null editor; disposal also tears down the TableEditor through the
     * dispose listener added in startRename.
     */
    private void disposeEditor(Text editor) {
        Assert.isNotNull(editor);
        editor.dispose();
    }

    /**
     * 双击触发函数
     * 
     * @param element
     */
    private void openSelectedItem(Object element) {
        if (element instanceof SeawindFolder) {
            SeawindFolder folder = (SeawindFolder) element;
            library.setCurrentFolderPath(folder.getPath());
        } else if (element instanceof IWorkbookRef) {
            IWorkbookRef wbRef = (IWorkbookRef) element;
            OpenCloudWorkbooksHandler.openFile(wbRef.getURI());
        }
    }

    /**
     * 判断能否打开该对象
     * 
     * @param element
     * @return
     */
    private boolean canOperateMenu(Object element) {
        if (element instanceof SeawindWorkbookRef) {
            return canSeawindWorkookOperate((SeawindWorkbookRef) element);
        } else if (element instanceof SeawindFolder) {
            return canSeawindFolderOperate((SeawindFolder) element);
        }
        return false;
    }

    /**
     * 判断此文件是否可以操作，文件已经删除的时候无法操作。
     * 
     * @param workbook
     * @return
     */
    private boolean canSeawindWorkookOperate(SeawindWorkbookRef workbook) {
        return workbook.exists();
    }

    /**
     * 判断文件夹能否操作，当文件夹为空或者，文件夹第一个对象能操作
     * 
     * @param folder
     * @return
     */
    private boolean canSeawindFolderOperate(SeawindFolder folder) {
        if (folder.isEmpty()) {
            return true;
        } else {
            ArrayList<Object> elements = getInput(folder);
            Iterator<Object> iterator = elements.iterator();
            if (iterator.hasNext()) {
                /**
                 * 如果文件夹里嵌套空文件夹则也可以打开
                 */
                Object obj = iterator.next();
                return canOperateMenu(obj);
            }
        }
        return false;
    }

    /**
     * 组装需要展示的对象
     * 
     * @param folder
     */
    public void setInput(SeawindFolder folder) {
        this.folderListViewer.setInput(getInput(folder));
    }

    /**
     * Lists workbook references first, then subfolders. Files without a matching reference in the
     * library are skipped, and a null folder gives an empty list.
     */
    private ArrayList<Object> getInput(SeawindFolder folder) {
        ArrayList<Object> elements = new ArrayList<Object>();
        if (folder instanceof SeawindFolder) {

            Set<SeawindFile> files = folder.getFiles();
            for (SeawindFile file : files) {
                IWorkbookRef ref = findWorkbookRef(file.getIdentifier());
                if (ref != null) {
                    elements.add(ref);
                }
            }
            elements.addAll(folder.getFolders());
            return elements;
        }
        return elements;
    }

    /**
     * 根据Id查找文件原对象
     * 
     * @param id
     * @return
     */
    private IWorkbookRef findWorkbookRef(String id) {

        Collection<IWorkbookRef> workbooks = library.getWorkbookRefs();
        for (IWorkbookRef wb : workbooks) {
            if (id.equals(URIUtils.getWorkbookIdFromURI(wb.getURI()))) {
                return wb;
            }
        }
        return null;
    }

    /**
     * Re-sorts the table using the sort type persisted in the dashboard context, defaulting to
     * newest modification first when none is stored. Returns without effect before the viewer
     * exists, without a context, or after the table is disposed.
     */
    public void refresh() {
        if (folderListViewer == null) {
            return;
        }
        if (context == null)
            return;
        String persistedState = context.getPersistedState("sort_type"); //$NON-NLS-1$
        if (persistedState == null || "".equals(persistedState)) { //$NON-NLS-1$
            persistedState = "by_modification_time_desc"; //$NON-NLS-1$
        }
        if (folderListViewer.getControl().isDisposed()) {
            return;
        }
        folderListViewer
                .setComparator(CloudComparator.getComparatorAsType(
                        persistedState));
        folderListViewer.refresh();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Table table = folderListViewer.getTable();
        
        setSortIndecator(e, table);
        String type = null;
        if (table.getColumn(0) == e.getSource()) {
            type = "by_name_asc"; //$NON-NLS-1$
        } else {
            if (e.getSource() == table.getColumn(2)) {
                type = "by_modification_time_asc"; //$NON-NLS-1$
            }
        }
        if (!folderListViewer.getControl().isDisposed() && type != null)
            PlatformUI.getPreferenceStore().firePropertyChangeEvent(
                    "sort_type", null, type); //$NON-NLS-1$
    }

    /**
     * Repeated clicks on one header alternate the arrow: DOWN, then UP, then DOWN. A click on a
     * different header makes it the sort column, pointing DOWN. The table background image is set
     * on every click.
     */
    private void setSortIndecator(SelectionEvent e, Table table) {
        int sortDirection = SWT.DOWN;
        if (e.widget == table.getSortColumn()) {
            switch (table.getSortDirection()) {
            case SWT.UP:
                sortDirection = SWT.DOWN;
                break;
            case SWT.DOWN:
                sortDirection = SWT.UP;
                break;
            default:
                break;
            }
        } else {
            table.setSortColumn((TableColumn) e.widget);
        }
        table.setSortDirection(sortDirection);
        table.setBackgroundImage(
                resource.get(SeawindUIPlugin.getImageDescriptor(
                        IMAGE_TABLE_BACK_COLOR)));
    }

    public void widgetDefaultSelected(SelectionEvent e) {

    }

    /**
     * Full reload, the same as update(null).
     */
    public void update() {
        update(null);

    }

    /**
     * With null, rebuilds the rows from the folder manager's current folder and re-registers the
     * rename helpers on the shell. With elements, only refreshes their labels. Both paths end in
     * refresh so the persisted sort order is reapplied.
     */
    public void update(Object[] elements) {
        if (elements == null) {
            SeawindFolderManager fm = library.getSeawindFolderManager();
            String currentFolderPath = fm.getCurrentFolderPath();
            setInput(fm.getSeawindFolder(currentFolderPath));
            setRenameHelper(folderListViewer.getControl().getParent());
        } else {
            folderListViewer.update(elements, null);
        }
        refresh();
    }

    /**
     * Stores a Runnable under each of two shell data keys; both call startRename, so anything that
     * looks a key up on this shell starts the same inline edit of the selected row. A later call
     * overwrites the values, and the cleanup listener is added only when the parent differs from
     * the last one.
     */
    private void setRenameHelper(Composite parent) {
        final Shell shellForRenameHelper = parent.getShell();
        shellForRenameHelper.setData(
                "org.fenbevo.ui.seawind.dashboard.renameMapHelper", //$NON-NLS-1$
                new Runnable() {
                    @Override
                    public void run() {
                        startRename();
                    }
                });
        shellForRenameHelper.setData(
                "org.fenbevo.ui.seawind.dashboard.renameFolderHelper", //$NON-NLS-1$
                new Runnable() {
                    @Override
                    public void run() {
                        startRename();
                    }
                });
        if (renameHelperParent != parent) {
            disposeRenameHelper(parent, shellForRenameHelper);
            renameHelperParent = parent;
        }
    }

    /**
     * Adds a listener rather than clearing at once: when the parent is disposed, both shell keys
     * are set to null, unless the shell is already gone.
     */
    private void disposeRenameHelper(Composite parent,
            final Shell shellForRenameHelper) {
        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (shellForRenameHelper.isDisposed())
                    return;
                shellForRenameHelper.setData(
                        "org.fenbevo.ui.seawind.dashboard.renameFolderHelper", //$NON-NLS-1$
                        null);
                shellForRenameHelper.setData(
                        "org.fenbevo.ui.seawind.dashboard.renameMapHelper", //$NON-NLS-1$
                        null);
            }
        });
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (folderListViewer != null
                && adapter.isAssignableFrom(((Object) folderListViewer)
                        .getClass())) {
            return adapter.cast(folderListViewer);
        }
        return super.getAdapter(adapter);
    }
}
