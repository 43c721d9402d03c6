/*
 * Shows one Tick of a timeline section as a TickFigure. The figure is offset inside its section by
 * the tick's distance from the section start and sized to the tick's duration. Ticks with majority
 * 1 or more also get a gray label, which is placed in the parent section's major title layer
 * instead of in this figure. addNotify and removeNotify attach and detach that label, and
 * updateView sets its text and gives it the tick's offset. A precision change triggers a full
 * update, and the viewer's renderTextAsPath property sets the label's render style.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.resource.JFaceResources;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.draw2d.ITextFigure;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.GraphicalEditPart;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

public class TimelineTickPart extends GraphicalEditPart implements
        PropertyChangeListener {

    /**
     * Localized month names in Calendar.MONTH order, which numbers January as 0, so
     * get(Calendar.MONTH) needs no shift.
     */
    private enum MONTHS {
            JAN(GanttMessages.Timeline_January), FEB(
                    GanttMessages.Timeline_February), MAR(
                    GanttMessages.Timeline_March), APR(
                    GanttMessages.Timeline_April), MAY(
                    GanttMessages.Timeline_May), JUN(
                    GanttMessages.Timeline_June), JUL(
                    GanttMessages.Timeline_July), AUG(
                    GanttMessages.Timeline_August), SEP(
                    GanttMessages.Timeline_September), OCT(
                    GanttMessages.Timeline_October), NOV(
                    GanttMessages.Timeline_November), DEC(
                    GanttMessages.Timeline_December);

        private String text;

        MONTHS(String text) {
            this.text = text;
        }

        public static MONTHS get(int index) {
            // An index outside 0 to 11 makes values() throw ArrayIndexOutOfBoundsException.
            return MONTHS.values()[index];
        }

        public String getText() {
            return text;
        }
    };

    /**
     * Localized day names starting on Sunday, so get(DAY_OF_WEEK - 1) maps Calendar.SUNDAY, which
     * is 1, to index 0.
     */
    private enum WEEKS {
            SUN(GanttMessages.Timeline_Sunday), MON(
                    GanttMessages.Timeline_Monday), TUE(
                    GanttMessages.Timeline_Tuesday), WED(
                    GanttMessages.Timeline_Wednesday), THU(
                    GanttMessages.Timeline_Thursday), FRI(
                    GanttMessages.Timeline_Friday), SAT(
                    GanttMessages.Timeline_Saturaday);

        public String text;

        WEEKS(String text) {
            this.text = text;
        }

        public static WEEKS get(int index) {
            return WEEKS.values()[index];
        }

        public String getText() {
            return text;
        }
    };

    /**
     * Created lazily the first time the tick has majority 1 or more, and kept for reuse while
     * detached.
     */
    private ITextFigure majorTitle = null;

    private OffsetFigure majorTitleContainer = null;

    private PropertyChangeListener propertiesListener;

    public TimelineTickPart(Object model) {
        setModel(model);
        setFigure(createFigure());
    }

    public Tick getTick() {
        return (Tick) getModel();
    }

    @Override
    protected IFigure createFigure() {
        TickFigure tickFigure = new TickFigure();
        tickFigure.setForegroundColor(Colors.timelineTick());
        tickFigure.setBackgroundColor(Colors.header());
        // The majority is set here at creation and set again in updateView.
        tickFigure.setMajority(getTick().getMajority());
        return tickFigure;
    }

    private TimelineModel getTimeline() {
        return ((GanttEditDomain) getSite().getDomain()).getTimelineModel();
    }

    @Override
    public void addNotify() {
        // The label can only be attached once the part has a parent section, so it is attached
        // here rather than in createFigure.
        super.addNotify();
        installMajorTitle();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        uninstallMajorTitle();
    }

    private void installMajorTitle() {
        // Ticks with majority below 1, such as the partial week tick marked -1, get no label. The
        // parent must be a TimelineSectionPart.
        if (getParent() == null || getTick().getMajority() < 1)
            return;

        if (majorTitleContainer == null)
            createMajorTitle();
        // A container that already has a parent is left in place, so repeated calls add it only
        // once.
        if (majorTitleContainer.getParent() == null)
                ((TimelineSectionPart) getParent()).getMajorTitleLayer()
                .add(majorTitleContainer);
    }

    private void createMajorTitle() {
        majorTitle = new RotatableWrapLabel();
        majorTitle.setFont(FontUtils.getNewHeight(
                JFaceResources.DEFAULT_FONT, 9));
        majorTitle.setForegroundColor(ColorUtils.getColor("#808080")); //$NON-NLS-1$
        // A title made after the flag was set starts in its render style too.
        getPropertiesListener().propertyChange(null);
        majorTitleContainer = new OffsetFigure();
        majorTitleContainer.setLayoutManager(new StackLayout());
        majorTitleContainer.add(majorTitle);
    }

    private void uninstallMajorTitle() {
        // The container is kept after removal, so a later install reuses the same label.
        if (getParent() == null)
            return;
        if (majorTitleContainer != null
                && majorTitleContainer.getParent() != null) {
            ((TimelineSectionPart) getParent()).getMajorTitleLayer().remove(
                    majorTitleContainer);
        }
    }

    @Override
    protected void updateView(Object property) {
        super.updateView(property);
        TimelineModel timeline = getTimeline();
        Tick tick = getTick();
        // Both offsets are measured from the timeline origin. For example, a section at 500 pixels
        // and a tick at 620 pixels give 120 inside the section.
        DateRange parentRange = (DateRange) getParent().getModel();
        int sectionOffset = timeline.getPixelsFromMillis(parentRange.start
                .getTimeInMillis()
                - timeline.getOriginDate().getTimeInMillis());
        int tickOffset = timeline.getPixelsFromMillis(tick.start
                .getTimeInMillis()
                - timeline.getOriginDate().getTimeInMillis());
        ((IHasOffset2) getFigure()).setOffsetValue(tickOffset - sectionOffset);
        int width = timeline.getPixelsFromMillis(tick.end.getTimeInMillis()
                - tick.start.getTimeInMillis());
        // The height is 0 because TicksLayout gives each tick the full client height.
        getFigure().setPreferredSize(new Dimension(width, 0));

        int majority = tick.getMajority();
        ((TickFigure) getFigure()).setMajority(majority);

        // A precision change can change the majority, so the label is attached or detached again
        // here.
        if (majority >= 1) {
            installMajorTitle();
        } else {
            uninstallMajorTitle();
        }

        // update the major title's text
        if (majorTitleContainer == null
                || majorTitleContainer.getParent() == null)
            return;
        // Picks a label format from the precision thresholds also used by the section. The
        // day-name and month-name branches take localized text from the enums instead of a format.
        double p = timeline.getPrecision();
        String format = null;
        String text = null;
        if (p <= 1 / 12.0d) {
            format = "%1$tH:%1$tM:%1$tS"; //$NON-NLS-1$
        } else if (p <= 5) {
            format = "%1$tH:%1$tM"; //$NON-NLS-1$
        } else if (p <= 12 * 12) {
            format = "%1$tk"; //$NON-NLS-1$
        } else if (p <= 3323) {
            // get the week day string
            text = WEEKS.get(tick.start.get(Calendar.DAY_OF_WEEK) - 1)
                    .getText();
        } else if (p <= 3456) {
            format = "%1$te"; //$NON-NLS-1$
        } else if (p <= 15120) {
            format = "%1$te"; //$NON-NLS-1$
        } else if (p <= 64800) {
            // Up to 64800 the month name comes from the localized table; above that the
            // formatter's full month name is used.
            text = MONTHS.get(tick.start.get(Calendar.MONTH)).getText();
        } else {
            format = "%1$tB"; //$NON-NLS-1$
        }
        if (text == null) {
            text = String.format(format, tick.start);
        }
        // At precision 15120, a tick marked 3 that does not start on Sunday (DAY_OF_WEEK 1) gets
        // no text.
        if (getTimeline().getPrecision() == 15120
                && getTick().getMajority() == 3
                && tick.start.get(Calendar.DAY_OF_WEEK) != 1) {
            text = null;
        }
        majorTitle.setText(text);
        // The label takes the tick's offset, so TicksLayout in the major title layer places it
        // over the tick.
        majorTitleContainer.setOffsetValue(((IHasOffset) getFigure())
                .getOffset());
    }

    @Override
    protected void installModelListeners() {
        super.installModelListeners();
        getTimeline().getPropertyChangeSupport().addPropertyChangeListener(
                "precision", this); //$NON-NLS-1$
    }

    @Override
    protected void uninstallModelListeners() {
        getTimeline().getPropertyChangeSupport().removePropertyChangeListener(
                "precision", this); //$NON-NLS-1$
        super.uninstallModelListeners();
    }

    /**
     * A precision change recomputes offset, width, majority and label, while the tick is in its
     * viewer: the same change may have replaced it already.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (getStatus().isActive())
            update();
    }

    @Override
    protected void onActivated() {
        super.onActivated();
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
        // Walks up the parent chain to the nearest IRootPart and returns null if there is none.
        IPart parent = getParent();
        while (parent != null && !(parent instanceof IRootPart)) {
            parent = parent.getParent();
        }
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
                        boolean useAdvancedRenderer = getProperties()
                                .getBoolean("renderTextAsPath", //$NON-NLS-1$
                                        false);
                        // majorTitle is null until a label is first created; createMajorTitle
                        // calls this listener directly to apply the current style.
                        if (majorTitle != null) {
                            ((RotatableWrapLabel) majorTitle)
                                    .setRenderStyle(useAdvancedRenderer ? 1 : 0);
                        }
                    }
                }
            };
        }
        return propertiesListener;
    }

}
