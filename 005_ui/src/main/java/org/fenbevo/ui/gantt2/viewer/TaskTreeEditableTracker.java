/*
 * Base class for trackers that open an in-place editor over a task-tree cell on mouse down.
 * handleMouseDown calls the subclass's edit(), then queues a switch of the Gantt view to the edit
 * tool. Subclasses end editing through preCancelEditing, which switches back to the select tool.
 * locateEditor keeps the editor control aligned with its figure while the viewport scrolls or the
 * figure moves, and unhooks its listeners when the editor is disposed. Changes go through the
 * command stack of the topic's workbook.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.ui.gantt.GanttDialogPart;
import org.fenbevo.ui.gantt2.gefext.AbstractTracker;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.util.MindMapUtils;

public abstract class TaskTreeEditableTracker extends AbstractTracker {

    /**
     * Both colours are fetched from Display.getCurrent() during class initialisation. The class
     * must therefore first be loaded on the SWT UI thread, where that call is not null.
     */
    protected static final Color invalidColor = Display.getCurrent()
            .getSystemColor(SWT.COLOR_DARK_GRAY);

    protected static final Color validColor = Display.getCurrent()
            .getSystemColor(SWT.COLOR_BLACK);

    protected IFigure target;

    protected FigureCanvas canvas;

    protected ITopic topic;

    protected TaskTreeItemPart host;

    /**
     * host must be non-null here because its task is read at once. topic may still be null, which
     * getCommandStack handles.
     */
    public TaskTreeEditableTracker(IFigure target, FigureCanvas canvas,
            TaskTreeItemPart host) {
        this.target = target;
        this.canvas = canvas;
        this.topic = host.getTask();
        this.host = host;
    }

    /**
     * The editor is created before the delayed tool switch is queued, and the superclass handling
     * runs last.
     */
    @Override
    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {

        edit();
        postStartEditing();

        return super.handleMouseDown(me, viewer);
    }

    protected abstract void edit();


    /**
     * Places the editor in canvas coordinates by subtracting the viewport's view location from the
     * figure bounds, after first growing the cell one pixel upward. For example, bounds (10, 20,
     * 100, 18) with view location (0, 5) give (10, 14, 100, 19). Does nothing if any argument is
     * null.
     */
    protected void locateEditor(final Control editor, final IFigure item,
            final Viewport viewport) {
        if (editor == null || item == null || viewport == null)
            return;
        Rectangle r = new Rectangle(item.getBounds());
        r.y -= 1;
        r.height += 1;
        Point origin = viewport.getViewLocation();
        editor.setBounds(r.x - origin.x, r.y - origin.y, r.width, r.height);
        // Both listeners rerun the placement on scroll-range changes and on figure moves, so the
        // editor follows its cell.
        final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Rectangle r = item.getBounds();
                Point origin = viewport.getViewLocation();
                editor.setBounds(r.x - origin.x, r.y - origin.y, r.width,
                        r.height);
            }
        };
        final FigureListener figureListener = new FigureListener() {
            public void figureMoved(IFigure source) {
                Rectangle r = item.getBounds();
                Point origin = viewport.getViewLocation();
                editor.setBounds(r.x - origin.x, r.y - origin.y, r.width,
                        r.height);
            }
        };
        viewport.getHorizontalRangeModel()
                .addPropertyChangeListener(listener);
        viewport.getVerticalRangeModel()
                .addPropertyChangeListener(listener);
        item.addFigureListener(figureListener);

        // Removing the listeners on dispose stops them from setting bounds on a disposed control.
        editor.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (viewport != null) {
                    viewport.getHorizontalRangeModel()
                            .removePropertyChangeListener(listener);
                    viewport.getVerticalRangeModel()
                            .removePropertyChangeListener(listener);
                }
                if (item != null) {
                    item.removeFigureListener(figureListener);
                }

            }
        });
    }

    /**
     * Falls back to ICommandStack.NULL when there is no topic.
     */
    protected ICommandStack getCommandStack() {
        return topic == null ? ICommandStack.NULL : MindMapUtils
                .getCommandStack(topic.getOwnedWorkbook());
    }

    protected void setActiveEditor(Control activeEditor) {
        if (host != null) {
            host.setActiveEditor(activeEditor);
        }
    }

    /**
     * Three nested asyncExec calls push the switch to the edit tool three event-loop turns later.
     * It therefore runs after the current mouse-down dispatch and after any runnables queued ahead
     * of it.
     */
    protected void postStartEditing() {
        Display.getCurrent().asyncExec(new Runnable() {

            public void run() {
                Display.getCurrent().asyncExec(new Runnable() {

                    public void run() {
                        Display.getCurrent().asyncExec(new Runnable() {

                            public void run() {
                                changeActiveTool("edit tool");  //$NON-NLS-1$
                            }
                        });
                    }
                });
            }
        });
    }

    protected void preCancelEditing() {

        changeActiveTool("select tool");  //$NON-NLS-1$
    }

    protected void postCancelEditing() {

        changeActiveTool("select tool");  //$NON-NLS-1$
    }

    /**
     * Looks up the Gantt dialog part in the active workbench window and sets the tool on its
     * current viewer's edit domain. Any missing link (no part, a different object type, no viewer,
     * no domain) makes this a silent no-op.
     */
    private void changeActiveTool(final String toolType) {
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        MPart part = E4Utils.findPart(window, "org.fenbevo.ui.dialogPart.gantt");  //$NON-NLS-1$

        if (part != null) {
            Object obj = part.getObject();
            if (!(obj instanceof GanttDialogPart))
                return;
            GanttViewer viewer = ((GanttDialogPart) obj).getCurrentViewer();
            if (viewer == null)
                return;
            EditDomain editDomain = viewer.getEditDomain();
            if (editDomain == null)
                return;
            editDomain.setActiveTool(toolType);
        }
    }
}
