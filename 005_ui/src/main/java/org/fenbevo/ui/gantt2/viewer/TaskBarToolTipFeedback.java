/*
 * Hover tooltip for a task bar. It builds a figure with the title, assignees, dates, priority and
 * progress, and shows it through the PopupTaskInfoHelper adapted from the viewer. The tooltip is
 * shown while at least one requester is registered and the bar is showing, and it is hidden
 * otherwise. Property changes on the task bar rebuild the tooltip. "select" requests add or remove
 * this feedback as a requester. Hiding is deferred with asyncExec so that a show in the meantime
 * cancels it.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.draw2d.ITextFigure;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.AbstractFeedback;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.resources.FontUtils;

public class TaskBarToolTipFeedback extends AbstractFeedback
        implements PropertyChangeListener {

    /**
     * Cached tooltip figure; refreshToolTip replaces it while requesters exist.
     */
    private IFigure tooltip = null;

    /**
     * A set, so adding the same requester twice still takes only one remove to drop it.
     */
    private Set<Object> tooltipRequesters = new HashSet<>();

    /**
     * True from the time a hide is queued until it runs. showToolTip resets it, which cancels the
     * queued hide.
     */
    private boolean hideScheduled = false;

    private static final String ASSIGNEE_ICON_KEY = "org.fenbevo.ui.icon.assignee"; //$NON-NLS-1$

    private static ImageDescriptor assigneeIcon;

    private static ImageDescriptor getAssigneeIcon() {
        if (assigneeIcon == null) {
            assigneeIcon = TaskInfo.imageDescriptorFromPlugin(
                    "org.fenbevo.ui.taskinfo", "icons/assignee.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return assigneeIcon;
    }

    /**
     * On first use of a key, the descriptor is put into the JFace image registry and the created
     * image is read back; later calls return the registered image.
     */
    private Image getImage(String key, ImageDescriptor desc) {
        ImageRegistry imageRegistry = JFaceResources.getImageRegistry();
        Image image = imageRegistry.get(key);
        if (image == null) {
            imageRegistry.put(key, desc);
            image = imageRegistry.get(key);
        }
        return image;
    }

    public TaskBarPart getHost() {
        return (TaskBarPart) super.getHost();
    }

    /**
     * The listener added here is removed in deactivate before super.deactivate.
     */
    @Override
    public void activate() {
        super.activate();
        getHost().getTaskBar().getPropertyChangeSupport()
                .addPropertyChangeListener(this);
    }

    @Override
    public void deactivate() {
        getHost().getTaskBar().getPropertyChangeSupport()
                .removePropertyChangeListener(this);
        super.deactivate();
    }

    protected IFigure getMainFigure() {
        return getHost().getBarFigure();
    }

    /**
     * Does nothing when the bar is not on screen. When no helper is adapted, a pending hide is
     * also left in place.
     */
    private void showToolTip() {
        if (!getMainFigure().isShowing())
            return;

        PopupTaskInfoHelper helper = getPopupHelper();
        if (helper != null) {
            helper.show(getMainFigure(), getToolTip());
            hideScheduled = false;
        }
    }

    /**
     * Repeated calls while a hide is pending queue no further runnables. Display.getCurrent
     * requires this to run on the UI thread.
     */
    private void hideToolTip() {
        if (hideScheduled)
            return;

        hideScheduled = true;
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                // The flag is checked again because a show between queuing and running clears it.
                // The host must also still be active.
                if (hideScheduled && getHost().getStatus().isActive()) {
                    PopupTaskInfoHelper helper = getPopupHelper();
                    if (helper != null) {
                        helper.hide(getMainFigure());
                    }
                    hideScheduled = false;
                }
            }
        });
    }

    private PopupTaskInfoHelper getPopupHelper() {
        return (PopupTaskInfoHelper) getHost().getSite().getViewer()
                .getAdapter(PopupTaskInfoHelper.class);
    }

    private IFigure getToolTip() {
        if (tooltip == null)
            tooltip = buildToolTip();
        return tooltip;
    }

    /**
     * Lines stack vertically, with the title in bold and the rest one step smaller. Assignee,
     * priority and progress lines are added only when their text is not null.
     */
    private IFigure buildToolTip() {
        TaskBar task = getHost().getTaskBar();

        Font normalFont = FontUtils.getRelativeHeight(JFaceResources.DEFAULT_FONT, -1);
        Font titleFont = FontUtils.getBold(JFaceResources.DEFAULT_FONT);

        IFigure layer = new Layer();
        layer.setLayoutManager(new ToolbarLayout(false));
        layer.setForegroundColor(Colors.tooltipTitle());
        layer.setFont(normalFont);

        ITextFigure title = new RotatableWrapLabel();
        title.setText(task.task.getTitleText());
        title.setFont(titleFont);

        layer.add(title);

        String assigneeText = buildAssigneeText(task);
        if (assigneeText != null) {
            IFigure assigneeLine = new Layer();
            assigneeLine.setLayoutManager(new ToolbarLayout(true));

            ITextFigure assignee = new RotatableWrapLabel();
            assignee.setText(assigneeText);
            assigneeLine.add(assignee);
            layer.add(assigneeLine);
        }

        ITextFigure dates = new RotatableWrapLabel();
        dates.setText(buildDatesText(task));
        layer.add(dates);

        String priorityText = buildPriorityText(task);
        if (priorityText != null) {
            ITextFigure priority = new RotatableWrapLabel();
            priority.setText(priorityText);
            priority.setOpaque(true);
            layer.add(priority);
        }

        String progressText = buildProgressText(task);
        if (progressText != null) {
            ITextFigure progress = new RotatableWrapLabel();
            progress.setText(progressText);
            layer.add(progress);
        }

        return layer;
    }

    /**
     * Uses the sheet legend's description of the priority marker first, then the workbook marker
     * sheet's marker name. It returns null, and the line is dropped, when neither is found.
     */
    private String buildPriorityText(TaskBar task) {
        String priorityId = task.getPriority();
        if (priorityId == null)
            return null;

        String label = task.task.getOwnedSheet().getLegend()
                .getMarkerDescription(priorityId);
        if (label != null)
            return label;

        IMarker marker = task.task.getOwnedWorkbook().getMarkerSheet()
                .findMarker(priorityId);
        if (marker != null)
            return marker.getName();

        return null;
    }

    /**
     * A negative progress means no progress line. For example, 40 is bound into the completion
     * pattern.
     */
    private String buildProgressText(TaskBar task) {
        int progress = task.getProgress();
        if (progress < 0)
            return null;
        return NLS.bind(GanttMessages.TaskBarToolTipFeedback_Completion_pattern,
                progress);
    }

    /**
     * A date omits its year only when it falls in the current year and so does the other date, or
     * the other date is absent. If start is this year and end is next year, both are shown with
     * years. A checkpoint shows a single date, preferring the start.
     */
    private String buildDatesText(TaskBar task) {
        DateInfo start = task.getStartDate();
        DateInfo end = task.getEndDate();
        Calendar today = DateInfo.today();
        int thisYear = today.get(Calendar.YEAR);
        boolean startThisYear = start != null
                && start.date.get(Calendar.YEAR) == thisYear;
        boolean endThisYear = end != null
                && end.date.get(Calendar.YEAR) == thisYear;

        String startText = formatDate(start,
                startThisYear && (endThisYear || end == null));
        String endText = formatDate(end,
                endThisYear && (startThisYear || start == null));

        if (task.isCheckpoint())
            return start == null ? endText : startText;

        return startText + " - " + endText; //$NON-NLS-1$
    }

    /**
     * A null date gives "?". Otherwise the text is the abbreviated month and day. ", " plus the
     * four-digit year is added when the date is not in this year, and the time as
     * hours:minutes:seconds is added when the date is not all-day.
     */
    private String formatDate(DateInfo info, boolean inThisYear) {
        if (info == null)
            return "?"; //$NON-NLS-1$

        String format = "%1$tb %1$te"; //$NON-NLS-1$
        if (!inThisYear) {
            format += ", %1$tY"; //$NON-NLS-1$
        }
        if (!info.allDay) {
            format += " %1$tT"; //$NON-NLS-1$
        }

        return String.format(format, info.date);
    }

    private String buildAssigneeText(TaskBar task) {
        String assignees = TaskInfoUtils.getContent(task.task, "assigned-to");//$NON-NLS-1$
        return assignees;

    }

    /**
     * Rebuilding on every refresh with requesters lets property changes reach the displayed text.
     */
    private void refreshToolTip() {
        if (hasTooltipRequesters() && getMainFigure().isShowing()) {
            tooltip = buildToolTip();
            showToolTip();
        } else {
            hideToolTip();
        }
    }

    /**
     * Every property change of the task bar leads to a refresh.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        refreshToolTip();
    }

    public void addTooltipRequester(Object requester) {
        tooltipRequesters.add(requester);
        refreshToolTip();
    }

    public void removeTooltipRequester(Object requester) {
        tooltipRequesters.remove(requester);
        refreshToolTip();
    }

    private boolean hasTooltipRequesters() {
        return !tooltipRequesters.isEmpty();
    }

    @Override
    public void showTargetFeedback(Request request) {
        String type = request.getType();
        if ("select".equals(type)) { //$NON-NLS-1$
            if (shouldShowSelectionFeedback(request)) {
                addTooltipRequester(this);
            } else {
                removeTooltipRequester(this);
            }
        } else {
            super.showTargetFeedback(request);
        }
    }

    /**
     * A request without a position always shows the tooltip. With a position, the bar must be
     * visible and contain the point.
     */
    private boolean shouldShowSelectionFeedback(Request request) {
        Point point = (Point) request
                .getParameter("position"); //$NON-NLS-1$
        if (point == null)
            return true;

        if (getMainFigure().isVisible()
                && getMainFigure().containsPoint(point))
            return true;

        return false;
    }

    @Override
    public void hideTargetFeedback(Request request) {
        String type = request.getType();
        if ("select".equals(type)) { //$NON-NLS-1$
            removeTooltipRequester(this);
        } else {
            super.hideTargetFeedback(request);
        }
    }

}
