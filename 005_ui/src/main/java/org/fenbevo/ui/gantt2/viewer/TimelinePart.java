/*
 * Edit part for the Gantt timeline header. Its model is an IGraphicalViewer, and the viewport's
 * horizontal range model gives the scroll position. Its children are DateRange sections that cover
 * only the visible pixel window at the current precision. getModelChildren finds the section
 * boundary at or before the left edge and adds sections until the right edge is reached.
 * TimelineLayout places each child at the figure's offset plus the child's own offset. Scroll and
 * precision changes both trigger a refresh, and dragging scrolls the viewport through
 * ScrollTracker.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.gef.policy.NullEditPolicy;
import org.fenbevo.ui.gantt2.gefext.AbstractTracker;
import org.fenbevo.ui.gantt2.gefext.GraphicalEditPart;
import org.fenbevo.ui.gantt2.gefext.ITracker;

public class TimelinePart extends GraphicalEditPart implements
        PropertyChangeListener {

    private class TimelineLayout extends AbstractLayout {

        @Override
        protected Dimension calculatePreferredSize(IFigure container,
                int wHint, int hHint) {
            // Reports a zero size, so the sections add nothing to this figure's preferred size.
            return new Dimension();
        }

        @Override
        public void layout(IFigure container) {
            // The container's offset is the negated scroll value set in updateView, so a child at
            // offset 250 with scroll 200 lands at x = 50.
            int offset = ((IHasOffset) container).getOffset();
            Rectangle clientArea = container.getClientArea(AREA);
            List children = container.getChildren();
            for (int i = 0; i < children.size(); i++) {
                IFigure child = (IFigure) children.get(i);
                if (child instanceof IHasOffset) {
                    Dimension childSize = child.getPreferredSize();
                    // The same static Rectangle is refilled for each child; children that do not
                    // implement IHasOffset are skipped and keep their bounds.
                    Rectangle r = RECT;
                    r.x = offset + ((IHasOffset) child).getOffset();
                    r.y = clientArea.y;
                    r.width = childSize.width;
                    r.height = childSize.height;
                    child.setBounds(r);
                }
            }
        }

    }

    private class ScrollTracker extends AbstractTracker {

        private int startingValue;

        @Override
        public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
            // Keeps the scroll value from the press so that each drag event is applied against it
            // instead of piling up.
            startingValue = getRangeModel().getValue();
            return true;
        }

        @Override
        public boolean handleMouseDrag(MouseDragEvent me, IViewer viewer) {
            // Subtracting the displacement makes the content follow the pointer: pressed at value
            // 300 and dragged 40 px right, the value becomes 260.
            int delta = me.getSWTDisplacement().width;
            getRangeModel().setValue(startingValue - delta);
            return true;
        }
    }

    private static final Rectangle AREA = new Rectangle();

    private static final Rectangle RECT = new Rectangle();

    private ITracker scrollTracker = null;

    private Calendar cachedStartDate = null;

    public TimelinePart(Object model) {
        setModel(model);
        setFigure(createFigure());
    }

    private RangeModel getRangeModel() {
        // Requires the part's model to be an IGraphicalViewer; any other model fails this cast.
        return ((IGraphicalViewer) getModel()).getCanvas().getViewport()
                .getHorizontalRangeModel();
    }

    @Override
    protected IFigure createFigure() {
        IFigure layer = new OffsetFigure();
        layer.setLayoutManager(new TimelineLayout());
        layer.setCursor(Cursors.HAND);
        layer.setMinimumSize(new Dimension());
        return layer;
    }

    public TimelineModel getTimeline() {
        return ((GanttEditDomain) getSite().getDomain()).getTimelineModel();
    }
    @Override
    public IPart findAt(Point position) {
        // Hit testing at any point returns this part rather than one of its sections.
        return this;
    }

    @Override
    protected void updateView(Object property) {
        super.updateView(property);
        ((IHasOffset2) getFigure()).setOffsetValue(-getRangeModel().getValue());
    }

    protected Object[] getModelChildren(Object model) {
        TimelineModel timeline = getTimeline();
        Calendar origin = timeline.getOriginDate();
        if (timeline.getPrecision() == TimelineModel.DAYS_OF_WEEK_VIEW) {
            // Works on a copy, so moving it to the first day of the week leaves the model's cached
            // origin unchanged.
            Calendar weekOrigin = Calendar.getInstance();
            weekOrigin.setTimeInMillis(origin.getTimeInMillis());
            weekOrigin.set(Calendar.DAY_OF_WEEK, weekOrigin.getFirstDayOfWeek());
            origin = weekOrigin;
        }
        
        RangeModel rangeModel = getRangeModel();
        // minModel to maxModel is the visible window in timeline pixels: a value of 1000 and an
        // extent of 800 give 1000 to 1800.
        int minModel = rangeModel.getValue();
        int maxModel = minModel + rangeModel.getExtent();

        int[] section = getSectionField(timeline);
        // Cache date
        cachedStartDate = origin;

        // Calculate min value
        int min = timeline
                .getPixelsFromMillis(cachedStartDate.getTimeInMillis()
                        - origin.getTimeInMillis());

        // Start date
        Calendar start = cachedStartDate;
        // min is the origin's own offset, which is 0. A window left of the origin therefore rolls
        // start back, and one to the right rolls it forward. Rolling back stops at the first
        // boundary whose offset is at or below minModel.
        if (minModel < min) {
            do {
                // Roll back
                start = DateRange.rollDate(start, section[0], -section[1]);
            } while (timeline.getPixelsFromMillis(start.getTimeInMillis()
                    - origin.getTimeInMillis()) > minModel);
        } else if (minModel > min) {
            // Advances while the next boundary is still left of minModel, so start ends as the
            // last boundary at or before the left edge. With 750 px sections and minModel 1000,
            // start stops at the boundary at 750.
            Calendar nextStart = DateRange.rollDate(start, section[0],
                    section[1]);
            while (timeline.getPixelsFromMillis(nextStart.getTimeInMillis()
                    - origin.getTimeInMillis()) < minModel) {

                start = nextStart;
                nextStart = DateRange.rollDate(start, section[0], section[1]);

            }
        }

        cachedStartDate = start;

        int max;

        List<DateRange> dateRanges = new ArrayList<DateRange>();
        DateRange rangeNext = null;
        // From here on, offsets are measured from the model's origin, not from the week-aligned
        // copy.
        origin = getTimeline().getOriginDate();
        max = timeline.getPixelsFromMillis(start.getTimeInMillis()
                - origin.getTimeInMillis());
        if (timeline.getPrecision() == TimelineModel.WEEKS_VIEW) {
            int count = 0;
            // Each range is copied, and the copy's end moves forward a week, then back to that
            // week's first day. The next range still starts from the uncopied end, and max is
            // measured from it. Only the first copy is flagged with setFirst.
            while (max < maxModel) {
                rangeNext = DateRange.rangeStartedFrom(
                        rangeNext == null ? start : rangeNext.end, section[0],
                        section[1]);
                DateRange rangeCopy = new DateRange(
                        DateRange.copyDate(rangeNext.start),
                        DateRange.copyDate(rangeNext.end));
                Calendar end = rangeCopy.end;
                end.add(Calendar.WEEK_OF_YEAR, 1);
                end.set(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek());
                if (count == 0) {
                    rangeCopy.setFirst(true);
                }
                dateRanges.add(rangeCopy);
                max = timeline.getPixelsFromMillis(rangeNext.end.getTimeInMillis()
                        - origin.getTimeInMillis());
                count++;
            }
        } else {
            // Stops once a range ends at or past maxModel, so the last section can run past the
            // right edge; with zero extent and start exactly at minModel, no ranges are returned.
            while (max < maxModel) {
                rangeNext = DateRange.rangeStartedFrom(
                        rangeNext == null ? start : rangeNext.end, section[0],
                        section[1]);
                dateRanges.add(rangeNext);
                max = timeline.getPixelsFromMillis(rangeNext.end.getTimeInMillis()
                        - origin.getTimeInMillis());
            }
        }

        return dateRanges.toArray();
    }

    /**
     * @param timeline
     * @return [Calendar_Field_Type, Step]
     */
    private int[] getSectionField(TimelineModel timeline) {
        // Picks the calendar field and step for one section by the first threshold the precision
        // falls under. HOURS_VIEW gives days. DAYS_OF_WEEK_VIEW (3323) is tested before DAYS_VIEW
        // (3456) and gives weeks. DAYS_VIEW and WEEKS_VIEW both give months, and MONTHS_VIEW gives
        // years.
        double p = timeline.getPrecision();
        if (p <= TimelineModel.SECONDS_VIEW) {
            return new int[] { Calendar.MINUTE, 1 };
        }
        if (p <= TimelineModel.MINUTES_VIEW) {
            return new int[] { Calendar.HOUR, 1 };
        }
        if (p <= TimelineModel.HOURS_VIEW) {
            return new int[] { Calendar.DAY_OF_MONTH, 1 };
        }
        if (p <= TimelineModel.DAYS_OF_WEEK_VIEW) {
            return new int[] { Calendar.WEEK_OF_MONTH, 1 };
        }
        if (p <= TimelineModel.DAYS_VIEW) {
            return new int[] { Calendar.MONTH, 1 };
        }
        if (p <= TimelineModel.WEEKS_VIEW) {
            return new int[] { Calendar.MONTH, 1 };
        }
        return new int[] { Calendar.YEAR, 1 };
    }

    @Override
    protected void installModelListeners() {
        super.installModelListeners();
        // Scroll and precision changes both reach propertyChange, whose refresh rebuilds the
        // visible sections; on the timeline, only PROP_PRECISION is listened to.
        getRangeModel().addPropertyChangeListener(this);
        getTimeline().getPropertyChangeSupport().addPropertyChangeListener(
                TimelineModel.PROP_PRECISION, this);
    }

    @Override
    protected void uninstallModelListeners() {
        // Removes the same two listeners added above, with the same property name, before the
        // superclass tears down its own.
        getRangeModel().removePropertyChangeListener(this);
        getTimeline().getPropertyChangeSupport().removePropertyChangeListener(
                TimelineModel.PROP_PRECISION, this);
        super.uninstallModelListeners();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        refresh();
    }

    @Override
    public ITracker findTracker(Point cursorLocation) {
        // A single ScrollTracker is created on first use and returned for every cursor location.
        if (scrollTracker == null)
            scrollTracker = new ScrollTracker();
        return scrollTracker;
    }

    @Override
    protected void declareEditPolicies(IRequestHandler reqHandler) {
        super.declareEditPolicies(reqHandler);
        reqHandler.installEditPolicy("selectable role",
                NullEditPolicy.getInstance());
    }
}
