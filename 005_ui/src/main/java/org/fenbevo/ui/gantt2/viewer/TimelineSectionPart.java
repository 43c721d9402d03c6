/*
 * Builds and lays out one section of the Gantt timeline header for a DateRange model. The section
 * holds a title label, a tick layer that holds the tick child parts, a layer for their major
 * titles, and a thin tick marker. getModelChildren splits the section's range into Tick models
 * whose unit and grouping come from the timeline precision, and TicksLayout places each child at
 * its own pixel offset. The section layout computes the section's offset from the timeline origin,
 * caches it until invalidation, and keeps the title in view while the section scrolls. A precision
 * change revalidates the figure, and while the part is active the viewer's renderTextAsPath
 * property sets the title's render style.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.draw2d.ITextFigure;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt2.gefext.GraphicalEditPart;
import org.fenbevo.ui.resources.FontUtils;

public class TimelineSectionPart extends GraphicalEditPart implements
        PropertyChangeListener {

    /**
     * Lays out the section's four figures and, as offset provider, reports the section's pixel
     * distance from the timeline origin.
     */
    private class TimelineSectionLayout extends AbstractLayout implements
            IOffsetProvider {

        /**
         * Cached offset; null means it has not been computed since the last invalidate.
         */
        private Integer offset = null;

        @Override
        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            // The width is the section's range converted to pixels and the height is the fixed
            // header height; the size hints are ignored.
            int height = GanttViewer.DEFAULT_HEADER_HEIGHT;
            DateRange dateRange = getDateRange();
            TimelineModel timeline = getTimeline();
            return new Dimension(
                    timeline.getPixelsFromMillis(dateRange.end
                            .getTimeInMillis()
                            - dateRange.start.getTimeInMillis()), height);
        }

        public void layout(IFigure container) {
            Rectangle clientArea = container.getClientArea(AREA);
            Rectangle r = RECT;
            Dimension titleSize = title.getPreferredSize();
            r.setSize(titleSize);
            // The copy lets the precision-specific width below change without touching clientArea,
            // which the tick strip and major title bounds still use.
            Rectangle adjustedArea = new Rectangle(clientArea);
            // At this precision the section width ends at the
            // first day of the end date's month
            if (getTimeline().getPrecision() == 15120) {
                DateRange dateRange = getDateRange();
                TimelineModel timeline = getTimeline();
                // Only the copy returned by copyDate is moved to the first of the month, so the
                // model's end calendar keeps its value.
                Calendar end = DateRange.copyDate(dateRange.end);
                end.set(Calendar.DAY_OF_MONTH, 1);
                adjustedArea.width = timeline.getPixelsFromMillis(end
                        .getTimeInMillis()
                        - dateRange.start.getTimeInMillis());
            }
            // In export mode, the title's x-coordinate follows the export
            // start when it falls inside this section
            boolean isExportMode = getTimeline().isExportMode();
            if (!isExportMode) {
                // Sticky title: x is at least adjustedArea.x + 10, while a section scrolled left
                // keeps it at 10 until it would pass the section's right edge. Example with width
                // 300 and title width 40: x = -50 gives 10; x = -250 gives min(10, -250 + 300 - 40
                // - 10 = 0) = 0.
                r.setLocation(
                        Math.max(
                                Math.min(
                                        Math.max(adjustedArea.x + 10, 10),
                                        adjustedArea.x
                                                + adjustedArea.width
                                                - titleSize.width - 10),
                                adjustedArea.x + 10), adjustedArea.y + 1);
            } else {
                int exportStart = getTimeline().getExportStart();
                // The section start in pixels from the origin is compared with the export start to
                // decide whether the export start falls inside this section.
                int dateRangeStart = getOffset(container);
                int dateRangeLength = getTimeline().getPixelsFromMillis(
                        getDateRange().end.getTimeInMillis()
                                - getDateRange().start.getTimeInMillis());
                int dateRangeEnd = dateRangeStart + dateRangeLength;
                int x = adjustedArea.x + 10;
                // Outside this section the title keeps its default place, 10 pixels from the left
                // edge.
                if (exportStart > dateRangeStart && exportStart < dateRangeEnd) {
                    x = Math.max(
                            Math.min(
                                    Math.max(exportStart + 10, 10),
                                    adjustedArea.x + adjustedArea.width
                                            - titleSize.width - 10),
                            exportStart + 10);
                }
                r.setLocation(x, adjustedArea.y + 1);
            }
            title.setBounds(r);
            // RECT is reused for each figure, so its size and location are both set again before
            // every setBounds.
            r.setSize(clientArea.width, TICK_HEIGHT);
            // The tick strip occupies the bottom TICK_HEIGHT pixels of the header.
            r.setLocation(clientArea.x,
                    GanttViewer.DEFAULT_HEADER_HEIGHT - TICK_HEIGHT);
            ticksLayer.setBounds(r);
            r.setSize(clientArea.width, majorTitleLayer.getPreferredSize().height);
            // Major titles sit 3 pixels below the title and 5 pixels in from the left.
            r.setLocation(clientArea.x + 5, clientArea.y
                    + title.getPreferredSize().height + 3 );
            majorTitleLayer.setBounds(r);
            // The tick marker is 2 pixels wide at the section's left edge and as tall as the
            // title.
            tickFigure.setBounds(new Rectangle(clientArea.x, clientArea.y, 2,
                    titleSize.height));
        }

        /**
         * Computes the offset lazily and caches it; invalidate clears it, so a changed precision
         * or range is picked up at the next layout.
         */
        public int getOffset(IFigure container) {
            if (offset == null) {
                offset = calculateOffset(container);
            }
            return offset;
        }

        private Integer calculateOffset(IFigure container) {
            DateRange dateRange = getDateRange();
            TimelineModel timeline = getTimeline();
            // The offset is the time from the timeline origin to the section start, converted to
            // pixels by the timeline's current precision.
            int offset = timeline.getPixelsFromMillis(dateRange.start
                    .getTimeInMillis()
                    - timeline.getOriginDate().getTimeInMillis());
            return offset;
        }

        /**
         * A section always reports an offset.
         */
        public boolean hasOffset(IFigure container) {
            return true;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            offset = null;
        }

    }

    /**
     * Places children by their own offsets rather than flowing them; both the tick layer and the
     * major title layer use it.
     */
    private static class TicksLayout extends AbstractLayout {

        @Override
        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            // A hint of -1 means no hint and is kept; any other hint is reduced by the insets and
            // clamped at zero.
            if (wHint > -1)
                wHint = Math.max(0, wHint - container.getInsets().getWidth());
            if (hHint > -1)
                hHint = Math.max(0, hHint - container.getInsets().getHeight());

            Dimension d = new Dimension();
            // The result is the union of the children's sizes, meaning the largest width and
            // height rather than their sum, because children are positioned by offset and not
            // stacked.
            List children = container.getChildren();
            for (int i = 0; i < children.size(); i++) {
                IFigure child = (IFigure) children.get(i);
                if (!isObservingVisibility() || child.isVisible())
                    d.union(child.getPreferredSize(wHint, hHint));
            }

            d.expand(container.getInsets().getWidth(), container.getInsets()
                    .getHeight());
            d.union(getBorderPreferredSize(container));
            return d;
        }

        public void layout(IFigure container) {
            List children = container.getChildren();
            Rectangle clientArea = container.getClientArea(AREA);
            int x = clientArea.x;
            for (int i = 0; i < children.size(); i++) {
                IFigure child = (IFigure) children.get(i);
                Dimension childSize = child.getPreferredSize();
                // Every child must implement IHasOffset or the cast fails. Its offset counts from
                // the client area's left edge, and it gets its preferred width and the full client
                // height, so tick figures only need to supply a width.
                int offset = ((IHasOffset) child).getOffset();
                Rectangle r = RECT;
                r.setLocation(x + offset, clientArea.y);
                r.setSize(childSize.width, clientArea.height);
                child.setBounds(r);
            }
        }
    }

    private static class TimelineLabel extends RotatableWrapLabel {

        @Override
        protected void paintText(Graphics graphics, String token, float x,
                float y, float width, float height, Font f) {
            super.paintText(graphics, token, x, y, width, height, f);
        }

    }

    /**
     * Scratch rectangles shared by all instances, so layouts do not allocate; every user fills
     * them before use.
     */
    private static final Rectangle AREA = new Rectangle();

    private static final Rectangle RECT = new Rectangle();

    /**
     * Height in pixels of the tick strip at the bottom of the header.
     */
    public static final int TICK_HEIGHT = 20;

    private ITextFigure title;

    private IFigure ticksLayer;
    
    private IFigure majorTitleLayer;

    private TickFigure tickFigure;

    private PropertyChangeListener propertiesListener;

    public TimelineSectionPart(Object model) {
        // The model must be a DateRange, because getDateRange casts it.
        setModel(model);
        setFigure(createFigure());
    }

    @Override
    protected IFigure createFigure() {
        // Children paint in the order they are added, so the major title layer, added last, draws
        // on top.
        IFigure layer = new OffsetLayer();
        layer.setLayoutManager(new TimelineSectionLayout());

        tickFigure = new TickFigure();
        tickFigure.setForegroundColor(Colors.timelineTick());
        layer.add(tickFigure);

        title = new TimelineLabel();
        title.setForegroundColor(Colors.timelineLabel());
        title.setBackgroundColor(Colors.timeline());
        title.setFont(FontUtils.getNewHeight(JFaceResources.DEFAULT_FONT, 10));
        layer.add(title);

        ticksLayer = new Layer();
        ticksLayer.setLayoutManager(new TicksLayout());
        layer.add(ticksLayer);
        
        majorTitleLayer = new Layer();
        majorTitleLayer.setLayoutManager(new TicksLayout());
        layer.add(majorTitleLayer);

        return layer;
    }

    @Override
    public IFigure getContentPane() {
        // Figures of child tick parts go into ticksLayer, not into the section figure.
        return ticksLayer;
    }
    
    public IFigure getMajorTitleLayer() {
		return majorTitleLayer;
	}

    public DateRange getDateRange() {
        return (DateRange) getModel();
    }

    @Override
    protected void updateView(Object property) {
        // The title format grows coarser as precision rises. For example, a precision of 100 falls
        // in the third branch and shows the abbreviated month, the day and the year of the section
        // start. The thresholds up to 3456 match getTickField, so the title and the ticks change
        // at the same precisions.
        super.updateView(property);
        DateRange dateRange = getDateRange();
        TimelineModel timeline = getTimeline();
        double p = timeline.getPrecision();
        String format;
        if (p <= 1 / 12.0d) {
            format = "%1$tH:%1$tM %1$tb %1$te, %1$tY"; //$NON-NLS-1$
        } else if (p <= 5) {
            format = "%1$tH:00 %1$tb %1$te, %1$tY"; //$NON-NLS-1$
        } else if (p <= 12 * 12) {
            format = "%1$tb %1$te, %1$tY"; //$NON-NLS-1$
        } else if (p <= 3323) {
            format = "%1$tB %1$td %1$tY"; //$NON-NLS-1$
        } else if (p <= 3456) {
            format = "%1$tB %1$tY"; //$NON-NLS-1$
        } else if (p < 64800) {
            format = "%1$tb %1$tY"; //$NON-NLS-1$
        } else {
            format = "%1$tY"; //$NON-NLS-1$
        }
        title.setText(String.format(format, dateRange.start));
    }

    public ITextFigure getTitle() {
        return title;
    }

    public TimelineModel getTimeline() {
        return ((GanttEditDomain) getSite().getDomain()).getTimelineModel();
    }

    @Override
    protected void installModelListeners() {
        super.installModelListeners();
        // Only precision changes are observed; uninstallModelListeners removes the same
        // registration.
        getTimeline().getPropertyChangeSupport().addPropertyChangeListener(
                "precision", this); //$NON-NLS-1$
    }

    @Override
    protected void uninstallModelListeners() {
        getTimeline().getPropertyChangeSupport().removePropertyChangeListener(
                "precision", this); //$NON-NLS-1$
        super.uninstallModelListeners();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Revalidation invalidates the layout manager, which clears the cached offset before the
        // next layout.
        getFigure().revalidate();
    }

    @Override
    protected Object[] getModelChildren(Object model) {
        DateRange dateRange = getDateRange();
        TimelineModel timeline = getTimeline();
        int[] tickField = getTickField(timeline);
        List<DateRange> childrenRanges = new ArrayList<DateRange>(60);
        int loop = 0;
        Calendar start = dateRange.start;
        if (tickField[0] == Calendar.DAY_OF_MONTH
                && tickField[1] == 7) {
            // Weekly ticks are aligned to Sundays; a section starting on another day first gets a
            // partial tick, and only the first section adds it.
            int dayOfWeek = start.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek != Calendar.SUNDAY) {
                // do the partial "first day" tick
                if (((DateRange) getModel()).isFirst())
                    childrenRanges.add(Tick.tickStartedFrom(start,
                            tickField[0], tickField[1], -1));
                loop++;
                // For example, a Wednesday start (DAY_OF_WEEK 4) gives offset 7 - 4 + 1 = 4 days,
                // which lands on Sunday.
                int offset = Calendar.SATURDAY - dayOfWeek + 1;
                start = DateRange.rollDate(start, Calendar.DAY_OF_MONTH,
                        offset);
            }
        }

        Tick tick = null;
        // The loop body runs at least once, so even an empty range yields one tick.
        while (tick == null || tick.end.before(dateRange.end)) {
            tick = Tick.tickStartedFrom(tick == null ? start : tick.end,
                    tickField[0], tickField[1], childrenRanges.isEmpty() ?
                    /* tick is the first in its parent section */
                    3
                            : loop == 0 ?
                            /* tick starts a new group of ticks */
                            2
                            : /* tick is inside a group of ticks */
                            1);
            childrenRanges.add(tick);
            // loop counts ticks within a group and wraps at the group size from tickField[2], so
            // the next tick starts a new group.
            if (++loop >= tickField[2]) {
                loop = 0;
            }
        }
        return childrenRanges.toArray();
    }

    private int[] getTickField(TimelineModel timeline) {
        // Returns the Calendar field, the step, and the number of ticks per group. A group size of
        // Integer.MAX_VALUE never wraps, so only the first tick gets a special mark.
        double p = timeline.getPrecision();
        if (p <= 1 / 12.0d)
            return new int[] { Calendar.SECOND, 1, 10 };
        if (p <= 5)
            return new int[] { Calendar.MINUTE, 1, 10 };
        if (p <= 12 * 12)
            return new int[] { Calendar.HOUR, 1, 12 };
        if (p <= 3323)
            return new int[] { Calendar.DAY_OF_MONTH, 1, Integer.MAX_VALUE };
        if (p <= 3456)
            return new int[] { Calendar.DAY_OF_MONTH, 1, 10 };
        if (p <= 15120)
            return new int[] { Calendar.DAY_OF_MONTH, 7, Integer.MAX_VALUE };
        return new int[] { Calendar.MONTH, 1, 6 };
    }

    @Override
    protected void onActivated() {
        super.onActivated();
        // getProperties returns null before the part reaches a root part with a viewer, and in
        // that case no listener is registered.
        if (getProperties() != null)
            getProperties().addPropertyChangeListener(
                    "renderTextAsPath", getPropertiesListener()); //$NON-NLS-1$
    }

    @Override
    protected void onDeactivated() {
        if (getProperties() != null)
            getProperties().removePropertyChangeListener(
                    "renderTextAsPath", getPropertiesListener()); //$NON-NLS-1$
        super.onDeactivated();
    }

    private Properties getProperties() {
        IPart parent;
        // Walks up the parent chain to the nearest IRootPart and returns null if there is none.
        for (parent = getParent(); parent != null
                && !(parent instanceof IRootPart); parent = parent.getParent())
            ;
        if (parent == null)
            return null;

        IViewer viewer = ((IRootPart) parent).getViewer();
        return viewer == null ? null : viewer.getProperties();
    }

    private PropertyChangeListener getPropertiesListener() {
        // A single listener instance is kept so that onDeactivated removes the same object
        // onActivated added.
        if (propertiesListener == null) {
            propertiesListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (getProperties() != null) {
                        // The flag defaults to false; true selects render style 1 and false
                        // selects 0.
                        boolean useAdvancedRenderer = getProperties()
                                .getBoolean("renderTextAsPath", //$NON-NLS-1$
                                        false);
                        ((RotatableWrapLabel) title)
                                .setRenderStyle(useAdvancedRenderer ? 1 : 0);
                    }
                }
            };
        }
        return propertiesListener;
    }

}
