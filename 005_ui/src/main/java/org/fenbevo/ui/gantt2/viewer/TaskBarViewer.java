/*
 * A draw2d graphical viewer for the task bar which, beside the parts built by its factory and root
 * part, fills three layers of its own: shaded off-hours or weekend blocks, vertical grid lines,
 * and a one-pixel marker at the current time. All three come from the GanttEditDomain's timeline
 * model, which converts between pixels and dates counted from its origin date, over a horizontal
 * range derived from the content extent and the viewport width. The viewer listens to the contents
 * pane and the viewport and redraws these layers when their bounds change. It also listens to the
 * timeline model, so that a change keeps the centered date in place and restarts the timer. A
 * java.util.Timer pushes refreshTimeLine onto the UI thread and is cancelled on dispose. The edit
 * domain must be a GanttEditDomain before the control is created, because the control-creation and
 * redraw paths cast it without checking.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.gefext.GraphicalViewer2;
import org.fenbevo.ui.resources.ColorUtils;

public class TaskBarViewer extends GraphicalViewer2
        implements PropertyChangeListener, FigureListener {

    /**
     * Draws one vertical line down the left edge of its bounds; the grid layer gives each instance
     * a width of 1, so the figure is just that line.
     */
    private static class LineFigure extends Figure {

        public LineFigure() {
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            Rectangle r = getBounds();
            graphics.drawLine(r.x, r.y, r.x, r.y + r.height);
        }
    }

    /**
     * Id of a user-defined layer in taskbar.
     */
    public static final Object LAYER_DEPENDENCIES = "org.fenbevo.ui.gantt.layer.dependencies"; //$NON-NLS-1$

    /**
     * Id of a user-defined layer in taskbar.
     */
    public static final Object LAYER_TIMELINE = "org.fenbevo.ui.gantt.layer.timeline"; //$NON-NLS-1$

    /**
     * Id of a user-defined layer in taskbar.
     */
    public static final Object LAYER_BACKGROUND_SHADOW = "org.fenbevo.ui.gantt.layer.backgroundShadow"; //$NON-NLS-1$

    /**
     * Id of a user-defined layer in taskbar.
     */
    public static final Object LAYER_BACKGROUND_LINE = "org.fenbevo.ui.gantt.layer.backgroundLine"; //$NON-NLS-1$

    public static final String PARAM_SOURCE_ORIENTATION = "sourceOrientation"; //$NON-NLS-1$
    public static final String PARAM_TARGET_ORIENTATION = "targetOrientation"; //$NON-NLS-1$

    /**
     * Created on first request through getAdapter, then cached until handleDispose disposes it and
     * clears it.
     */
    private PopupTaskInfoHelper popupTaskInfoHelper = null;
    /**
     * The one-pixel current-time marker; refreshTimeLine detaches it from the timeline layer while
     * the current time lies past the right end of the drawn range.
     */
    private TimeLineFigure nowTimeLine;
    /**
     * Drives periodic refreshTimeLine calls; refreshTimerTask replaces it, and refreshTimeLine or
     * handleDispose cancel it and set it to null.
     */
    private Timer timer;
    /**
     * Color spec passed to ColorUtils.getColor for the current-time marker.
     */
    private static String TIME_LINE_COLOR = "#ff0000";

    public TaskBarViewer() {
        setPartFactory(TaskBarPartFactory.DEFAULT);
        setRootPart(new TaskBarRootPart());
        getProperties().set("scrollSmooth", Boolean.TRUE); //$NON-NLS-1$
    }

    @Override
    protected Control internalCreateControl(Composite parent, int style) {
        FigureCanvas canvas = (FigureCanvas) super.internalCreateControl(parent,
                style);;
        canvas.setHorizontalScrollBarVisibility(FigureCanvas.ALWAYS);
        canvas.setVerticalScrollBarVisibility(FigureCanvas.AUTOMATIC);
        // Runs only after the superclass has built the canvas, because it looks up the timeline
        // layer and starts a timer that reads the edit domain's timeline model.
        createNowTimeLine();
        createPageContextMenu((Composite) canvas);

        // With both the contents pane and the viewport registered, figureMoved rebuilds the
        // background and the marker when the content's bounds change and when the visible area's
        // bounds change.
        FreeformLayeredPane pane = (FreeformLayeredPane) getViewport()
                .getContents();
        pane.addFigureListener(this);
        getViewport().addFigureListener(this);
        return canvas;
    }

    /**
     * The marker is attached before the first tick, so refreshTimeLine starts with it already in
     * the layer.
     */
    private void createNowTimeLine() {
        nowTimeLine = new TimeLineFigure(ColorUtils.getColor(TIME_LINE_COLOR));

        Layer timelineLayer = getLayer(LAYER_TIMELINE);

        timelineLayer.add(nowTimeLine);

        refreshTimerTask();

    }

    /**
     * Each call replaces the running timer, so the period follows the current precision; the old
     * timer is cancelled first so its schedule stops before the new one begins.
     */
    private void refreshTimerTask() {
        final TimelineModel timelineModel = ((GanttEditDomain) getEditDomain())
                .getTimelineModel();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Timer.schedule runs the task on the timer's own thread, first after the delay and then
        // repeatedly, once per precision in milliseconds (at least 1 ms). The delay is
        // the precision in whole seconds, because the cast truncates before the multiply. A
        // precision of 5.7 gives 5000 ms, and anything below 1 gives 0, so the task runs at once.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // syncExec blocks the timer thread until the UI thread has run refreshTimeLine,
                // since SWT and draw2d figures may only be changed on the display thread.
                // refreshTimeLine may cancel this same timer, which Timer allows from inside a
                // running task.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimeLine();
                    }
                });
            }
        }, (long) timelineModel.getPrecision() * 1000,
                Math.max(1L, (long) (timelineModel.getPrecision() * 1000)));
    }

    /**
     * Places the marker at the pixel for the current time; when that time lies beyond the drawn
     * range, it removes the marker and stops the timer instead.
     */
    private void refreshTimeLine() {
        Layer timelineLayer = getLayer(LAYER_TIMELINE);

        // The right end of the drawn range in pixels is turned into a date through the model's
        // origin, so that it can be compared with the system clock.
        int currentWidth = calculateEnd();

        TimelineModel timelineModel = ((GanttEditDomain) getEditDomain())
                .getTimelineModel();

        long endTimeMillis = timelineModel.getOriginDate().getTimeInMillis()
                + timelineModel.getMillisFromPixels(currentWidth);

        // Once stopped here, the timer starts again only through refreshTimerTask, which runs from
        // propertyChange; figureMoved re-adds the marker but leaves the timer stopped.
        if (endTimeMillis < System.currentTimeMillis()) {
            if (nowTimeLine.getParent() == timelineLayer)
                timelineLayer.remove(nowTimeLine);

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return;
        } else {
            // The null-parent check keeps the marker from being added a second time when it is
            // already in the layer.
            if (nowTimeLine.getParent() == null)
                timelineLayer.add(nowTimeLine);
        }

        int height = getHeight();

        // x counts pixels from the origin date, the same mapping getXByCalendar uses, so the
        // marker lines up with the background blocks and grid lines.
        int x = timelineModel.getPixelsFromMillis(System.currentTimeMillis()
                - timelineModel.getOriginDate().getTimeInMillis());

        nowTimeLine.setX(x);
        nowTimeLine.setHeight(height);
        nowTimeLine.setBounds(new Rectangle(nowTimeLine.getX(), 0, 1, height));
        nowTimeLine.revalidate();
    }

    /**
     * Returns the larger of the viewport's client height and the contents height, so that
     * background figures fill the visible area when there are few rows and cover the whole content
     * when it is taller. E.g. a client height of 400 and a content height of 250 gives 400.
     */
    private int getHeight() {
        int vpHeight = getViewport().getClientArea().height;
        int paneHeight = getViewport().getContents().getSize().height;
        return (vpHeight > paneHeight) ? vpHeight : paneHeight;
    }

    /**
     * Rebuilds every shaded block between the start and end pixels from scratch, so each call adds
     * one figure for each night or weekend in range.
     */
    private void refreshBackgroundLayer() {
        Layer shadowLayer = getLayer(LAYER_BACKGROUND_SHADOW);
        shadowLayer.removeAll();
        int start = calculateStart();
        int end = calculateEnd();
        TimelineModel timelineModel = ((GanttEditDomain) getEditDomain())
                .getTimelineModel();

        Calendar startCalendar = GregorianCalendar.getInstance();
        startCalendar.setTimeInMillis(
                timelineModel.getOriginDate().getTimeInMillis()
                        + timelineModel.getMillisFromPixels(start));

        Calendar endCalendar = GregorianCalendar.getInstance();
        endCalendar.setTimeInMillis(
                timelineModel.getOriginDate().getTimeInMillis()
                        + timelineModel.getMillisFromPixels(end));

        double precision = timelineModel.getPrecision();

        // Precision selects the block type. Above 5 and up to 144 gives nightly hour blocks. Any
        // other value up to 3323, including 5 and below, gives weekend blocks with isDaysOfWeek
        // true. Values up to 3456 give weekend blocks with it false. Above 3456 the layer stays
        // empty. E.g. 100 gives hours, 2 gives weekends and 4000 gives nothing.
        if (precision > 5 && precision <= 144) {
            refreshHoursBackground(startCalendar, endCalendar, timelineModel);
        } else if (precision <= 3323) {
            refreshDaysBackground(startCalendar, endCalendar, timelineModel,
                    true);
        } else if (precision <= 3456) {
            refreshDaysBackground(startCalendar, endCalendar, timelineModel,
                    false);
        }
    }

    /**
     * Left end of the drawn range: 0 while the content starts at x 100 or later, otherwise 100
     * pixels left of the content. E.g. an extent x of 40 gives -60, and an x of -200 gives -300.
     */
    private int calculateStart() {
        int start;
        Rectangle extent = ((FreeformLayer) getLayer(GEF.LAYER_CONTENTS))
                .getFreeformExtent();
        if (extent.x >= 100)
            start = 0;
        else
            start = extent.x - 100;
        return start;
    }

    /**
     * Right end of the drawn range: half the client width past the content's right edge, but never
     * less than the client width. E.g. with a client width of 800, content ending at 300 gives 800
     * (300 ≤ 400), and content ending at 1000 gives 1400.
     */
    private int calculateEnd() {
        int end;
        Rectangle extent = ((FreeformLayer) getLayer(GEF.LAYER_CONTENTS))
                .getFreeformExtent();

        Rectangle clientArea = getViewport().getClientArea();
        if (extent.x + extent.width <= clientArea.width / 2) {
            end = clientArea.width;
        } else
            end = extent.x + extent.width + clientArea.width / 2;
        return end;
    }

    /**
     * Shades each span from 17:00 to 09:00 the next day between the two calendars, with bounds
     * from getXByCalendar so each block matches the timeline. The first block passes false, true
     * as its two flags, a clipped last block passes true, false, and every other block passes
     * true, true.
     */
    private void refreshHoursBackground(Calendar startCalendar,
            Calendar endCalendar, TimelineModel timelineModel) {

        Layer shadowLayer = getLayer(LAYER_BACKGROUND_SHADOW);
        int height = getHeight();
        Calendar currentEndCalendar;

        //first block
        if (startCalendar.get(Calendar.HOUR_OF_DAY) >= 17) {
            // If the start is at or after 17:00, the first block runs to 09:00 the next day. The
            // start then moves ahead one day, so the loop begins at the next evening. E.g. a start
            // of Monday 20:30 gives the block Monday 20:30 to Tuesday 09:00, and the loop starts
            // at Tuesday 17:00. GregorianCalendar is lenient, so day 31 plus one rolls into the
            // next month.
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 1, 9, 0);
            HoursBackgroundFigure figure = new HoursBackgroundFigure(
                    timelineModel, startCalendar, currentEndCalendar, false,
                    true, height);
            figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                    getXByCalendar(currentEndCalendar)
                            - getXByCalendar(startCalendar),
                    height));
            shadowLayer.add(figure);
            figure.revalidate();
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (startCalendar.get(Calendar.HOUR_OF_DAY) < 9) {
            // If the start is before 09:00, the first block ends at 09:00 the same day and the
            // loop starts at 17:00 that day; a start between 09:00 and 17:00 draws no first block.
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH), 9, 0);
            HoursBackgroundFigure figure = new HoursBackgroundFigure(
                    timelineModel, startCalendar, currentEndCalendar, false,
                    true, height);
            figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                    getXByCalendar(currentEndCalendar)
                            - getXByCalendar(startCalendar),
                    height));
            shadowLayer.add(figure);
            figure.revalidate();
        }
        //other blocks
        startCalendar = new GregorianCalendar(
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH), 17, 0);
        // Full nights are drawn while the following 09:00 is before the end; the night that
        // reaches the end is clipped to endCalendar and ends the loop.
        while (startCalendar.before(endCalendar)) {
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 1, 9, 0);
            if (currentEndCalendar.before(endCalendar)) {
                HoursBackgroundFigure figure = new HoursBackgroundFigure(
                        timelineModel, startCalendar, currentEndCalendar, true,
                        true, height);
                figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                        getXByCalendar(currentEndCalendar)
                                - getXByCalendar(startCalendar),
                        height));
                shadowLayer.add(figure);
                figure.revalidate();
                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                HoursBackgroundFigure figure = new HoursBackgroundFigure(
                        timelineModel, startCalendar, endCalendar, true, false,
                        height);
                figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                        getXByCalendar(endCalendar)
                                - getXByCalendar(startCalendar),
                        height));
                shadowLayer.add(figure);
                figure.revalidate();
                break;
            }
        }
    }

    /**
     * Shades each weekend, from Saturday 00:00 to Monday 00:00, in the same pattern as the hour
     * blocks, and passes isDaysOfWeek through to every DaysBackgroundFigure.
     */
    private void refreshDaysBackground(Calendar startCalendar,
            Calendar endCalendar, TimelineModel timelineModel,
            boolean isDaysOfWeek) {
        Layer shadowLayer = getLayer(LAYER_BACKGROUND_SHADOW);
        Calendar currentEndCalendar;
        int height = getHeight();

        //first block
        if (startCalendar.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY
                && startCalendar.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY) {
            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else if (startCalendar.get(
                Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            // On a Saturday start, the first block runs from the exact start time to Monday 00:00,
            // and the loop then continues one week later.
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 2);
            DaysBackgroundFigure figure = new DaysBackgroundFigure(
                    timelineModel, startCalendar, currentEndCalendar, false,
                    true, height, isDaysOfWeek);
            figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                    getXByCalendar(currentEndCalendar)
                            - getXByCalendar(startCalendar),
                    height));
            shadowLayer.add(figure);
            figure.revalidate();
            startCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else {
            // On a Sunday start, the first block runs to Monday 00:00, and the start then moves to
            // the Saturday of the calendar's current week.
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 1);
            DaysBackgroundFigure figure = new DaysBackgroundFigure(
                    timelineModel, startCalendar, currentEndCalendar, false,
                    true, height, isDaysOfWeek);
            figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                    getXByCalendar(currentEndCalendar)
                            - getXByCalendar(startCalendar),
                    height));
            shadowLayer.add(figure);
            figure.revalidate();
            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        }

        //other blocks
        startCalendar = new GregorianCalendar(
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH));
        // The start was cut to midnight just above, so each loop block runs from Saturday 00:00 to
        // Monday 00:00 and then advances a week. The block that reaches endCalendar is clipped and
        // ends the loop. E.g. Wednesday 10:00 moves to Saturday 10:00, is cut to Saturday 00:00,
        // and the first loop block ends on Monday 00:00.
        while (startCalendar.before(endCalendar)) {
            currentEndCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 2);
            if (currentEndCalendar.before(endCalendar)) {
                DaysBackgroundFigure figure = new DaysBackgroundFigure(
                        timelineModel, startCalendar, currentEndCalendar, true,
                        true, height, isDaysOfWeek);
                figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                        getXByCalendar(currentEndCalendar)
                                - getXByCalendar(startCalendar),
                        height));
                shadowLayer.add(figure);
                figure.revalidate();
                startCalendar.add(Calendar.WEEK_OF_YEAR, 1);
            } else {
                DaysBackgroundFigure figure = new DaysBackgroundFigure(
                        timelineModel, startCalendar, endCalendar, true, false,
                        height, isDaysOfWeek);
                figure.setBounds(new Rectangle(getXByCalendar(startCalendar), 0,
                        getXByCalendar(endCalendar)
                                - getXByCalendar(startCalendar),
                        height));
                shadowLayer.add(figure);
                figure.revalidate();
                break;
            }
        }
    }

    /**
     * Pixel x for a date, measured from the model's origin date; it reverses the
     * origin-plus-getMillisFromPixels step used to build the range calendars.
     */
    private int getXByCalendar(Calendar calendar) {
        TimelineModel timelineModel = ((GanttEditDomain) getEditDomain())
                .getTimelineModel();
        return timelineModel.getPixelsFromMillis(calendar.getTimeInMillis()
                - timelineModel.getOriginDate().getTimeInMillis());
    }

    /**
     * Rebuilds the grid line layer from scratch over the same pixel range as the shaded blocks.
     */
    private void refreshBackgroundLine() {
        Layer backgroundLineLayer = getLayer(LAYER_BACKGROUND_LINE);
        backgroundLineLayer.removeAll();
        int start = calculateStart();
        int end = calculateEnd();
        TimelineModel timelineModel = ((GanttEditDomain) getEditDomain())
                .getTimelineModel();

        Calendar startCalendar = GregorianCalendar.getInstance();
        startCalendar.setTimeInMillis(
                timelineModel.getOriginDate().getTimeInMillis()
                        + timelineModel.getMillisFromPixels(start));

        Calendar endCalendar = GregorianCalendar.getInstance();
        endCalendar.setTimeInMillis(
                timelineModel.getOriginDate().getTimeInMillis()
                        + timelineModel.getMillisFromPixels(end));

        refreshBackgroundLine(startCalendar, endCalendar, timelineModel, false);
    }

    /**
     * Chooses the first line and the step size from the precision, then adds one line at each step
     * until endCalendar.
     */
    private void refreshBackgroundLine(Calendar startCalendar,
            Calendar endCalendar, TimelineModel timelineModel,
            boolean isDaysOfWeek) {
        int addFiled = Calendar.DAY_OF_MONTH;
        double precision = timelineModel.getPrecision();
        if (precision > 5 && precision <= 144) {
            // Hours: the first line is at the next whole hour, e.g. a start of 14:35 gives 15:00,
            // and lines then follow hourly; hour 23 plus one rolls into the next day.
            startCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH),
                    startCalendar.get(Calendar.HOUR_OF_DAY) + 1, 0);
            addFiled = Calendar.HOUR_OF_DAY;

        } else if (precision <= 3323) {
            // Days, for precision up to 3323 including 5 and below: the first line is at the next
            // midnight, and lines then follow daily.
            startCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 1);
            addFiled = Calendar.DAY_OF_MONTH;

        } else if (precision <= 3456) {
            startCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH) + 1);
            addFiled = Calendar.DAY_OF_MONTH;

        } else if (precision <= 15120) {
            // Weeks: the date one week ahead is set to Sunday of its week, and lines then follow
            // weekly.
            startCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH));
            startCalendar.add(Calendar.WEEK_OF_YEAR, 1);
            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            addFiled = Calendar.WEEK_OF_YEAR;

        } else if (precision <= 64800) {
            // Months: the first line is on the 1st of the next month; month 11 plus one rolls into
            // January of the next year.
            startCalendar = new GregorianCalendar(
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1, 1);
            addFiled = Calendar.MONTH;
        }

        // Above 64800 no branch applies, so lines start at the unrounded start instant and follow
        // daily, since addFiled keeps DAY_OF_MONTH.
        Layer backgroundLineLayer = getLayer(LAYER_BACKGROUND_LINE);
        int height = getHeight();
        while (startCalendar.before(endCalendar)) {
            LineFigure figure = new LineFigure();
            figure.setForegroundColor(Colors.split());
            figure.setBounds(
                    new Rectangle(getXByCalendar(startCalendar), 0, 1, height));
            backgroundLineLayer.add(figure);
            figure.revalidate();
            startCalendar.add(addFiled, 1);
        }
    }

    /**
     * Passes the current input back to setInput, for callers that need the viewer to re-apply an
     * unchanged input.
     */
    public void update() {
        setInput(getInput());
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        // The helper is created lazily, and only while the control exists and is not disposed,
        // then cached; until then this returns null.
        if (adapter == PopupTaskInfoHelper.class) {
            if (popupTaskInfoHelper == null && getControl() != null
                    && !getControl().isDisposed())
                popupTaskInfoHelper = new PopupTaskInfoHelper(this);
            return popupTaskInfoHelper;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Cancelling the timer here stops further syncExec calls into refreshTimeLine once the control
     * is gone.
     */
    protected void handleDispose(DisposeEvent e) {
        if (popupTaskInfoHelper != null) {
            popupTaskInfoHelper.dispose();
            popupTaskInfoHelper = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.handleDispose(e);
    }

    @Override
    public void setEditDomain(EditDomain newDomain) {
        if (getEditDomain() instanceof GanttEditDomain)
            ((GanttEditDomain) getEditDomain()).getTimelineModel()
                    .getPropertyChangeSupport()
                    .removePropertyChangeListener(this);
        super.setEditDomain(newDomain);
        if (getEditDomain() instanceof GanttEditDomain)
            ((GanttEditDomain) getEditDomain()).getTimelineModel()
                    .getPropertyChangeSupport()
                    .addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final Point oldCenter = getCenterPoint();
        long oldCenterDate = TimelineModel.calculateMillisFromPixels(
                oldCenter.x, (Double) evt.getOldValue());
        refresh();
        final Point newCenter = new Point(oldCenter);
        newCenter.x = TimelineModel.calculatePixelsFromMillis(oldCenterDate,
                (Double) evt.getNewValue());
        getLightweightSystem().getUpdateManager().runWithUpdate(new Runnable() {
            public void run() {
                center(newCenter);
            }
        });
        refreshBackgroundLayer();
        refreshBackgroundLine();
        refreshTimeLine();
        refreshTimerTask();

    }

    @Override
    protected void hookControl(final Control control) {
        // A one-shot paint listener scrolls to the left end of the horizontal range and to the top
        // on the first paint, then removes itself, so later paints keep the user's scroll
        // position.
        super.hookControl(control);
        control.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                scrollTo(getViewport().getHorizontalRangeModel().getMinimum(),
                        0);
                control.removePaintListener(this);
            }
        });
    }

    @Override
    public void figureMoved(IFigure source) {
        refreshBackgroundLayer();
        refreshBackgroundLine();
        refreshTimeLine();
    }

    private void createPageContextMenu(Composite container) {
        // setRemoveAllWhenShown empties the menu before each show, so the listener added in
        // registerPagePopupMenu rebuilds its items every time.
        MenuManager popupMenu = new MenuManager();
        popupMenu.setRemoveAllWhenShown(true);
        String menuId = "org.fenbevo.ui.gantt.taskBar.popup";
        registerPagePopupMenu(menuId, popupMenu);
        container.setMenu(popupMenu.createContextMenu(container));
    }

    /**
     * The contributions to the menu id fill the menu each time it is shown.
     */
    private void registerPagePopupMenu(final String menuId, MenuManager menu) {
        menu.addMenuListener(new IMenuListener() {
            // Contributions from the previous show are released before the menu service adds those
            // registered under "popup:" plus the id.
            public void menuAboutToShow(IMenuManager manager) {
                IMenuService menuService = PlatformUI.getWorkbench()
                        .getService(IMenuService.class);
                menuService.releaseContributions((ContributionManager) manager);
                menuService.populateContributionManager(
                        (ContributionManager) manager, "popup:" + menuId); //$NON-NLS-1$
            }
        });
    }

}
