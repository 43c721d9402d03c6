/*
 * Builds and runs a Gantt chart widget made of four viewers around a draggable split. A task tree
 * header and a timeline sit on top, a task tree and a task bar area sit below, and a bottom strip
 * holds the timeline controller and an export menu. The viewers exist only after createControl
 * runs; it joins the tree and bar into shared vertical-scroll and selection synchronizers, and the
 * header and tree into a horizontal one. A single edit domain, shared by the viewers, delivers
 * folding changes and tool changes back here, and tool changes switch the active workbench
 * context. Pre-selection in the tree or the bar is mirrored into the other.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IEditDomainListener;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.ITool;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt.export.ExportToImageWizard;
import org.fenbevo.ui.gantt.export.GanttPrintClient;
import org.fenbevo.ui.gantt.export.PrintGanttSetupDialog;
import org.fenbevo.ui.gantt.exports.vector.ExportToPdfWizard;
import org.fenbevo.ui.gantt2.gefext.IEditPart;
import org.fenbevo.ui.internal.aspose.exports.project.ProjectExportWizard;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.viewers.SelectionSynchronizer;

public class GanttViewer
        implements IFoldingStatusChangeListener, DisposeListener,
        ISelectionChangedListener, IEditDomainListener {

    /**
     * Header row height grows with vertical DPI: at 96 dpi it is 5.0/24*96 + 20 = 40 pixels. It is
     * evaluated at class load through Display.getCurrent(), which returns null off the SWT UI
     * thread, so the class must first be touched on that thread.
     */
    public final static int DEFAULT_HEADER_HEIGHT = (int) (5.0 / 24 * Display
            .getCurrent().getDPI().y) + 20;

    private final static int DEFAULT_SIDEBAR_WIDTH = 250;

    /**
     * Lower bound for the sidebar, and also the width kept free for the right side in
     * setSidebarWidth.
     */
    private final static int MIN_SIDEBAR_WIDTH = 100;

    private final static int SPLIT_BAR_WIDTH = 2;

    /**
     * Fixed height reserved at the bottom of the chrome for the mini bar; the bottom viewers lose
     * this many pixels.
     */
    private final static int MINI_BAR_HEIGHT = 28;

    /**
     * Places up to six controls by two split values: hSplitPosition is the left column width and
     * vSplitPosition the top row height, both in pixels; null slots are skipped.
     */
    private static class SplitLayout extends Layout {

        public Control topLeft;

        public Control topRight;

        public Control bottomLeft;

        public Control bottomRight;

        public Control hSplit;

        public Control miniBar;

        public int hSplitPosition;

        public int hSplitWidth;

        public int vSplitPosition;

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            // Without hints the preferred size is the split positions plus fixed extra room, e.g.
            // 250 + 400 = 650 wide.
            if (wHint < 0)
                wHint = hSplitPosition + 400;
            if (hHint < 0)
                hHint = vSplitPosition + 300;
            return new Point(wHint, hHint);
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            int x1 = area.x;
            int y1 = area.y;
            int w1 = hSplitPosition;
            int h1 = vSplitPosition;

            // Trace with an 800x600 client area at 0,0, split 250, bar 2 and header 40: the right
            // column starts at x2 = 252 and is 548 wide, and the bottom row is 600 - 40 - 28 = 532
            // tall.
            int x2 = x1 + w1 + hSplitWidth;
            int y2 = y1 + h1;
            int w2 = area.width - w1 - hSplitWidth;
            int h2 = area.height - h1 - MINI_BAR_HEIGHT;

            if (topLeft != null)
                topLeft.setBounds(x1, y1, w1, h1);
            if (topRight != null)
                topRight.setBounds(x2, y1, w2, h1);

            if (bottomLeft != null)
                bottomLeft.setBounds(x1, y2, w1, h2);
            if (bottomRight != null)
                bottomRight.setBounds(x2, y2, w2, h2);

            // The split bar spans both rows, so it is h1 + h2 tall (572 in the trace above) and
            // sits just right of the left column.
            if (hSplit != null)
                hSplit.setBounds(x1 + w1, y1, hSplitWidth, h1 + h2);

            if (miniBar != null)
                miniBar.setBounds(x1, h1 + h2, area.width, MINI_BAR_HEIGHT);
        }

    }

    /**
     * Dragging the bar between the left and right columns resizes the sidebar; start is non-null
     * only between MouseDown and MouseUp, so moves without a press are ignored.
     */
    private class SplitBar implements Listener {

        private Control control;

        private Point start = null;

        private int startingValue = 0;

        public SplitBar(Composite parent, int style) {
            control = new Composite(parent, style);
            hook(control);
        }

        public Control getControl() {
            return control;
        }

        private void hook(Control control) {
            control.setCursor(control.getDisplay()
                    .getSystemCursor(SWT.CURSOR_SIZEWE));
            control.addListener(SWT.Paint, this);
            control.addListener(SWT.MouseDown, this);
            control.addListener(SWT.MouseMove, this);
            control.addListener(SWT.MouseUp, this);
        }

        public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.MouseDown:
                handleMouseDown(event);
                break;
            case SWT.MouseUp:
                handleMouseUp(event);
                break;
            case SWT.MouseMove:
                handleMouseMove(event);
                break;
            case SWT.Paint:
                paintControl(event);
                break;
            }
        }

        private void paintControl(Event e) {
            Rectangle r = ((Control) e.widget).getBounds();
            // getBounds is relative to the parent while painting uses the control's own
            // coordinates, so the origin is reset to 0,0.
            r.x = 0;
            r.y = 0;
            Color oldFG = e.gc.getForeground();
            Color oldBG = e.gc.getBackground();

            // Only the top DEFAULT_HEADER_HEIGHT pixels get the header color, so the bar matches
            // the header row above the viewers.
            e.gc.setBackground(Colors.header());
            e.gc.fillRectangle(r.x, r.y, r.width, DEFAULT_HEADER_HEIGHT);

            e.gc.setForeground(Colors.splitBar());
            int right = r.x + r.width - 1;
            e.gc.drawLine(right, r.y, right, r.y + r.height);

            // Restoring the GC colors keeps any later painting with the same GC unaffected.
            e.gc.setForeground(oldFG);
            e.gc.setBackground(oldBG);
        }

        private void handleMouseDown(Event e) {
            // Positions are taken in display coordinates because the bar itself moves during the
            // drag, which would shift widget-relative coordinates.
            start = getCursorPosition(e);
            // The starting width is read from the task tree control, which the layout sizes to
            // hSplitPosition.
            startingValue = getSidebarWidth();
        }

        private int getSidebarWidth() {
            return taskTreeViewer.getControl().getBounds().width;
        }

        private void handleMouseUp(Event e) {
            start = null;
        }

        private void handleMouseMove(Event e) {
            if (start == null)
                return;
            Point p = getCursorPosition(e);

            // the sidebar never grows wider than its columns plus a small margin
            int sideBarWidth = startingValue + p.x - start.x;
            // Example: columns summing to 300 allow at most 310; dragging from 250 by +100 gives
            // 350, so 310 is used. setSidebarWidth then applies its own minimum and maximum.
            if (sideBarWidth > widthsSupport.sum() + 10) {
                setSidebarWidth(widthsSupport.sum() + 10);
            } else {
                setSidebarWidth(startingValue + p.x - start.x);
            }
        }

        private Point getCursorPosition(Event e) {
            return ((Control) e.widget).toDisplay(e.x, e.y);
        }

    }

    private Object input = null;

    private Composite chrome = null;

    private SplitLayout chromeLayout = null;

    private TaskTreeHeaderViewer headerViewer = null;

    private TimelineController timelineController = null;

    private TimelineViewer timelineViewer = null;

    private TaskTreeViewer taskTreeViewer = null;

    private TaskBarViewer taskBarViewer = null;

    private SplitBar splitBar = null;

    /**
     * Created with the viewer and shared by the timeline, tree and bar viewers; set to null on
     * disposal.
     */
    private GanttEditDomain editDomain = new GanttEditDomain(this);

    /**
     * The vertical synchronizer links the task tree and task bar viewers; the horizontal one links
     * the header viewport and the task tree.
     */
    private ScrollingSynchronizer verticalScrollSynchronizer = new ScrollingSynchronizer(
            false);

    private ScrollingSynchronizer horizontalScrollSynchronizer = new ScrollingSynchronizer(
            true);

    /**
     * Holds the task tree and task bar viewers; cleared when the chrome is disposed.
     */
    private SelectionSynchronizer selectionSynchronizer = new SelectionSynchronizer();

    /**
     * Column-width model shared by the header and the task tree; its sum also caps the sidebar
     * drag.
     */
    private TaskTreeWidthsSupport widthsSupport;

    /**
     * Context activated for the current tool; it and contextService are both null when no tool
     * context is active.
     */
    private IContextActivation contextActivation;

    private IContextService contextService;

    private Properties properties;

    private ResourceManager resources;

    public GanttViewer() {
        // These registrations mean folding and tool changes are delivered here even before any
        // control exists.
        editDomain.getConfigurations().addFoldingStatusChangeListener(this);
        editDomain.addEditDomainListener(this);
    }

    public GanttEditDomain getEditDomain() {
        return editDomain;
    }

    public void setCommandStack(ICommandStack commandStack) {
        editDomain.setCommandStack(commandStack);
    }

    public Control getControl() {
        return this.chrome;
    }

    public Control createControl(Composite parent) {

        // The resource manager is tied to parent, so images made through it, such as the export
        // icon, are released when the parent is disposed.
        resources = new LocalResourceManager(JFaceResources.getResources(),
                parent);

        // A second call returns the existing chrome without creating new viewers.
        if (this.chrome != null && !this.chrome.isDisposed())
            return this.chrome;

        this.chrome = new Composite(parent, SWT.NONE);
        this.chromeLayout = new SplitLayout();
        this.chromeLayout.hSplitWidth = SPLIT_BAR_WIDTH;
        this.chromeLayout.hSplitPosition = DEFAULT_SIDEBAR_WIDTH;
        this.chromeLayout.vSplitPosition = DEFAULT_HEADER_HEIGHT;
        this.chrome.setLayout(chromeLayout);
        this.chrome.addDisposeListener(this);

        widthsSupport = new TaskTreeWidthsSupport();

        // Order matters: the header viewer, split bar and timeline are created while the chrome
        // background is the header color, and the split bar copies it; the task tree and task bar
        // are created after the switch to white and copy that instead.
        this.chrome.setBackground(Colors.header());
        createTaskTreeHeaderViewer(chrome, widthsSupport);
        createSplitbar(chrome);
        createTimelineViewer(chrome);
        this.chrome.setBackground(parent.getDisplay()
                .getSystemColor(SWT.COLOR_WHITE));
        createTaskTreeViewer(chrome, widthsSupport);
        createTaskBarViewer(chrome);

        createMiniBar(chrome);
        // Runs last because it needs both the task tree canvas and the header viewer.
        expandHorizontalSynScroll();
        return this.chrome;
    }

    private void createTaskTreeHeaderViewer(Composite parent,
            TaskTreeWidthsSupport widthsSupport) {
        this.headerViewer = new TaskTreeHeaderViewer(widthsSupport);
        // Only the header's viewport joins horizontal scrolling, so the header follows the tree's
        // horizontal position.
        horizontalScrollSynchronizer.add(headerViewer.getViewport());
        headerViewer.setGanttViewer(this);
        Control control = headerViewer.createControl(parent, Colors.header());
        chromeLayout.topLeft = control;
    }

    private void createTimelineViewer(Composite parent) {
        this.timelineViewer = new TimelineViewer();
        this.timelineViewer.setEditDomain(editDomain);
        this.timelineViewer.createControl(parent);
        this.timelineViewer.getControl().setBackground(Colors.timeline());
        chromeLayout.topRight = this.timelineViewer.getControl();
    }

    private void createTaskTreeViewer(Composite parent,
            TaskTreeWidthsSupport widthsSupport) {
        this.taskTreeViewer = new TaskTreeViewer(widthsSupport, this);
        this.taskTreeViewer.setEditDomain(editDomain);
        // Pre-selection events from the tree arrive in selectionChanged and are mirrored into the
        // task bar.
        this.taskTreeViewer.addPreSelectionChangedListener(this);
        this.taskTreeViewer.createControl(parent);
        this.taskTreeViewer.getControl().setBackground(parent.getBackground());
        verticalScrollSynchronizer.add(taskTreeViewer);
        horizontalScrollSynchronizer.add(taskTreeViewer);
        selectionSynchronizer.add(taskTreeViewer);
        chromeLayout.bottomLeft = this.taskTreeViewer.getControl();
    }

    private void createTaskBarViewer(Composite parent) {
        this.taskBarViewer = new TaskBarViewer();
        this.taskBarViewer.setEditDomain(editDomain);
        this.taskBarViewer.addPreSelectionChangedListener(this);
        this.taskBarViewer.createControl(parent);
        this.taskBarViewer.getControl().setBackground(parent.getBackground());
        verticalScrollSynchronizer.add(taskBarViewer);
        selectionSynchronizer.add(taskBarViewer);
        chromeLayout.bottomRight = this.taskBarViewer.getControl();
    }

    private void createSplitbar(Composite parent) {
        this.splitBar = new SplitBar(parent, SWT.NONE);
        this.splitBar.getControl().setBackground(parent.getBackground());
        this.chromeLayout.hSplit = splitBar.getControl();
    }

    private void createMiniBar(Composite parent) {
        Composite miniBar = new Composite(parent, SWT.BORDER);
        miniBar.setBackground(parent.getDisplay()
                .getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 3;
        miniBar.setLayout(layout);
        miniBar.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        createTimelineController(miniBar);
        this.chromeLayout.miniBar = miniBar;
    }

    /**
     * Builds the export icon label whose menu offers Project, PDF and image export wizards and
     * printing.
     */
    private void createExportController(Composite parent) {
        final Label label = new Label(parent, SWT.NONE);
        label.setImage(resources.createImage(
                getImageDescriptor("export.png"))); //$NON-NLS-1$

        label.setCursor(label.getDisplay()
                .getSystemCursor(SWT.CURSOR_HAND));
        final GanttViewer viewer = this;
        final MenuManager menu = new MenuManager();
        menu.add(new Action(
                GanttMessages.GanttViewer_Menu_Export_To_Project) {
            @Override
            public void run() {
                ProjectExportWizard wizard = new ProjectExportWizard();
                wizard.init(GanttPlugin.getDefault().getWorkbench(),
                        null);
                VerifyUI20141031.getUsageDataCollector()
                        .trackEvent("ExportGantt", //$NON-NLS-1$
                                "ExportGanttToProject"); //$NON-NLS-1$
                new WizardDialog(parent.getShell(), wizard).open();
            }
        });
        menu.add(new Action(GanttMessages.GanttViewer_Menu_Export_To_PDF) {
            @Override
            public void run() {

                ExportToPdfWizard wizard = new ExportToPdfWizard(viewer);
                wizard.init(GanttPlugin.getDefault().getWorkbench(),
                        null);
                VerifyUI20141031.getUsageDataCollector()
                        .trackEvent("ExportGantt", //$NON-NLS-1$
                                "ExportGanttToPDF"); //$NON-NLS-1$
                new WizardDialog(parent.getShell(), wizard).open();
            }
        });
        menu.add(new Action(GanttMessages.GanttViewer_Export_To_Image) {
            @Override
            public void run() {
                ExportToImageWizard wizard = new ExportToImageWizard(
                        viewer);
                wizard.init(GanttPlugin.getDefault().getWorkbench(),
                        null);
                new WizardDialog(parent.getShell(), wizard).open();
            }
        });
        menu.add(new Action(GanttMessages.GanttViewer_Menu_Print) {
            @Override
            public void run() {
                // The print work is passed as a Runnable to VerifyUI20141031.runAction20141031,
                // together with an action id and label.
                VerifyUI20141031.runAction20141031(
                        "PrintGantt", //$NON-NLS-1$
                        GanttMessages.PrintGanttChart_ActionName,
                        3, new Runnable() {

                            @Override
                            public void run() {
                                VerifyUI20141031.getUsageDataCollector()
                                        .trackEvent("Gantt", //$NON-NLS-1$
                                                "PrintGantt"); //$NON-NLS-1$
                                print(viewer, parent.getShell());
                            }

                            private void print(GanttViewer viewer,
                                    Shell parentShell) {
                                PrintGanttSetupDialog setupDialog = new PrintGanttSetupDialog(
                                        parentShell, viewer);
                                int open = setupDialog.open();
                                // Cancelling the setup dialog ends printing without showing the
                                // printer dialog.
                                if (open == IDialogConstants.CANCEL_ID)
                                    return;

                                IDialogSettings settings = setupDialog
                                        .getSettings();
                                PrinterData printerData = new PrinterData();
                                // IDialogSettings.getInt throws NumberFormatException when the key
                                // is missing or not a number, so a fresh settings store falls back
                                // to landscape.
                                try {
                                    printerData.orientation = settings
                                            .getInt("orientation"); //$NON-NLS-1$
                                } catch (NumberFormatException e) {
                                    printerData.orientation = PrinterData.LANDSCAPE;
                                }

                                PrintDialog printDialog = new PrintDialog(
                                        parentShell);
                                printDialog.setPrinterData(printerData);
                                printerData = printDialog.open();
                                // The printer dialog returns null when cancelled, which skips
                                // printing.
                                if (printerData != null) {
                                    GanttPrintClient printClient = new GanttPrintClient(
                                            GanttMessages.PrintGanttChart_jobName,
                                            parentShell, printerData,
                                            settings, viewer);
                                    // dispose runs in finally so the print client is released even
                                    // when print throws.
                                    try {
                                        printClient.print();
                                    } finally {
                                        printClient.dispose();
                                    }
                                }
                            }
                        }, null);
            }
        });
        menu.createContextMenu(label);
        label.setMenu(menu.getMenu());
        // Any mouse press pops the menu at the press point in display coordinates, not only the
        // platform's context-menu gesture.
        label.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                Point loc = label.toDisplay(e.x, e.y);
                menu.getMenu().setLocation(loc);
                menu.getMenu().setVisible(true);
            }
        });
    }

    /**
     * Right-aligned composite in the mini bar holding the timeline controller and, in the second
     * column, the export label. The controller is bound to the edit domain's timeline model and
     * kept at least 140 pixels wide.
     */
    private void createTimelineController(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, true,
                true);
        gridData.verticalIndent = 1;
        composite.setLayoutData(gridData);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);

        this.timelineController = new TimelineController(composite);
        this.timelineController.setBackground(composite.getBackground());
        this.timelineController.setModel(getEditDomain().getTimelineModel());
        Control control = this.timelineController.getControl();
        GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData2.minimumWidth = 140;
        control.setLayoutData(gridData2);

        createExportController(composite);
    }

    /**
     * Whenever the tree's horizontal range changes, the header canvas is laid out again so the
     * header columns stay aligned with the tree.
     */
    private void expandHorizontalSynScroll() {
        taskTreeViewer.getCanvas().getViewport().getHorizontalRangeModel()
                .addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        headerViewer.getCanvas().layout();
                    }
                });
    }

    public Object getInput() {
        return this.input;
    }

    public void setInput(Object newInput) {
        // Setting the same object again does nothing. Viewers not yet created are skipped, and the
        // timeline viewer receives the task bar viewer as its input rather than the model object.
        if (newInput == this.input)
            return;
        this.input = newInput;
        if (this.taskTreeViewer != null)
            this.taskTreeViewer.setInput(this.input);
        if (this.taskBarViewer != null)
            this.taskBarViewer.setInput(this.input);
        if (this.timelineViewer != null)
            this.timelineViewer.setInput(taskBarViewer);
    }

    /**
     * Clamps to the range from 100 to chrome width - 100: with an 800-pixel chrome, 50 becomes 100
     * and 750 becomes 700. Below 200 wide the upper bound wins, e.g. 150 wide gives 50. The forced
     * layout moves every control at once.
     */
    private void setSidebarWidth(int value) {
        int maxWidth = chrome.getBounds().width;
        value = Math.min(Math.max(value, MIN_SIDEBAR_WIDTH),
                maxWidth - MIN_SIDEBAR_WIDTH);
        this.chromeLayout.hSplitPosition = value;
        this.chrome.layout(true);
    }

    /**
     * Focus goes to the task bar control, and only when it exists and is not disposed.
     */
    public void setFocus() {
        if (this.taskBarViewer != null && this.taskBarViewer.getControl() != null
                && !this.taskBarViewer.getControl().isDisposed()) {
            this.taskBarViewer.getControl().setFocus();
        }
    }

    /**
     * A topic may have a part in both the tree and the bar viewer, so both are looked up and
     * refreshed; a viewer with no part for the topic is skipped.
     */
    public void foldingStatusChanged(ITopic task, boolean folded) {
        IPart part = this.taskTreeViewer.findPart(task);
        if (part != null)
            updateFoldedStatus(part);
        part = this.taskBarViewer.findPart(task);
        if (part != null)
            updateFoldedStatus(part);
    }

    private void updateFoldedStatus(IPart part) {
        // Edit parts get the topicFolded key for a targeted update; other parts do a full update.
        if (part instanceof IEditPart)
            ((IEditPart) part).update("topicFolded"); //$NON-NLS-1$
        else
            part.update();
    }

    public final void widgetDisposed(DisposeEvent e) {
        handleDisposed();
    }

    /**
     * Nulling the edit domain keeps a repeated call from disposing it twice; afterwards
     * getEditDomain returns null.
     */
    protected void handleDisposed() {
        if (editDomain != null) {
            editDomain.dispose();
            editDomain = null;
        }
        selectionSynchronizer.clear();
    }

    /**
     * Mirrors pre-selection between the two lower viewers: an event from the tree pre-selects in
     * the bar, and any other source pre-selects in the tree. Only the first element of a
     * structured selection is passed on; any other selection passes null.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        Object element;
        if (event.getSelection() instanceof IStructuredSelection) {
            element = ((IStructuredSelection) event.getSelection())
                    .getFirstElement();
        } else {
            element = null;
        }

        IViewer viewer;
        if (event.getSource() == this.taskTreeViewer)
            viewer = this.taskBarViewer;
        else
            viewer = this.taskTreeViewer;
        viewer.setPreselected(element);
    }

    public SelectionSynchronizer getSelectionSynchronizer() {
        return selectionSynchronizer;
    }

    public TimelineViewer getTimelineViewer() {
        return timelineViewer;
    }

    public TaskBarViewer getTaskBarViewer() {
        return taskBarViewer;
    }

    public TaskTreeViewer getTaskTreeViewer() {
        return taskTreeViewer;
    }

    public TimelineController getTimelineController() {
        return timelineController;
    }

    public TaskTreeHeaderViewer getTaskTreeHeaderViewer() {
        return headerViewer;
    }

    public TaskTreeWidthsSupport getWidthsSupport() {
        return widthsSupport;
    }

    public void activeToolChanged(ITool oldTool, ITool newTool) {
        changeContext(newTool);
    }

    /**
     * The previous context is deactivated first, so this path leaves at most one tool context
     * active; a null tool or a tool without a context id leaves none active.
     */
    protected void changeContext(ITool newTool) {
        deactivateContext();
        activateContext(newTool == null ? null : newTool.getContextId());
    }

    private void activateContext(String contextId) {
        if (contextId == null)
            return;

        // The service is looked up lazily, only when a context is requested; if it cannot be
        // found, no context is activated.
        if (contextService == null)
            contextService = getContextService();
        if (contextService != null)
            contextActivation = contextService.activateContext(contextId);
    }

    /**
     * Returns null when E4Utils.findPart finds no part with this id in the active window, so
     * contexts are only activated while that part is present.
     */
    private IContextService getContextService() {
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        MPart part = E4Utils.findPart(window,
                "org.fenbevo.ui.dialogPart.gantt"); //$NON-NLS-1$
        if (part == null) {
            return null;
        }

        IContextService contextService = (IContextService) window
                .getService(IContextService.class);
        return contextService;
    }

    private void deactivateContext() {
        if (contextService != null && contextActivation != null)
            contextService.deactivateContext(contextActivation);
        // The service is dropped as well, so the next activation looks it up again in whichever
        // window is active then.
        contextService = null;
        contextActivation = null;
    }

    /**
     * Created on first request; later calls share the same instance.
     */
    public Properties getProperties() {
        if (this.properties == null)
            this.properties = new Properties();
        return properties;
    }

    /**
     * Resolves an icon under the plugin's icons folder. FileLocator.find substitutes the $nl$
     * segment with a locale-specific path when such a file exists; otherwise the unresolved
     * platform URL is used. Returns null only if the URL cannot be built.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        URL url;
        try {
            url = new URL(
                    "platform:/plugin/org.fenbevo.ui.gantt/$nl$/icons/" + path); //$NON-NLS-1$
        } catch (MalformedURLException e) {
            return null;
        }

        URL locatedURL = FileLocator.find(url);
        if (locatedURL != null) {
            url = locatedURL;
        }
        return ImageDescriptor.createFromURL(url);
    }

}
