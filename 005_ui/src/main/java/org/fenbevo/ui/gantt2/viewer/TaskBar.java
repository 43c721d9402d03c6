/*
 * View model for one task's bar: the start and end dates, progress, checkpoint flag and priority
 * marker id, all derived from the task through TaskInfoUtils. Each update method recomputes one
 * value and hands it to its setter. The setter fires a property change on the shared support so
 * figures can listen. The constructor runs four updates and leaves priority null until
 * updatePriority is called.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeSupport;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class TaskBar {

    public final ITopic task;

    private DateInfo start;

    private DateInfo end;

    private int progress;

    private boolean checkpoint;

    private String priority;

    /**
     * Listeners register through getPropertyChangeSupport; PropertyChangeSupport does not fire
     * when old and new values are equal and non-null.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    public TaskBar(ITopic task) {
        this.task = task;
        // No listener can be registered before construction ends, so these calls only fill the
        // fields.
        updateStartDate();
        updateEndDate();
        updateProgress();
        updateCheckpoint();
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return support;
    }

    /**
     * @return the start
     */
    public DateInfo getStartDate() {
        return start;
    }

    /**
     * @return the end
     */
    public DateInfo getEndDate() {
        return end;
    }

    /**
     * True when either date exists, so a bar with only a start or only an end counts as dated.
     */
    public boolean hasDates() {
        return start != null || end != null;
    }

    /**
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @return the checkpoint
     */
    public boolean isCheckpoint() {
        return checkpoint;
    }

    /**
     * @return the priority
     */
    public String getPriority() {
        return priority;
    }

    /**
     * @param checkpoint
     *            the checkpoint to set
     */
    public void setCheckpoint(boolean checkpoint) {
        boolean oldValue = isCheckpoint();
        this.checkpoint = checkpoint;
        support.firePropertyChange("check-point", oldValue, isCheckpoint()); //$NON-NLS-1$
    }

    /**
     * @param date
     *            the start to set
     */
    public void setStartDate(DateInfo date) {
        Object oldDate = getStartDate();
        this.start = date;
        support.firePropertyChange("start-date", oldDate, getStartDate()); //$NON-NLS-1$
    }

    /**
     * @param date
     *            the end to set
     */
    public void setEndDate(DateInfo date) {
        Object oldDate = getEndDate();
        this.end = date;
        support.firePropertyChange("end-date", oldDate, getEndDate()); //$NON-NLS-1$
    }

    /**
     * @param progress
     *            the progress to set
     */
    public void setProgress(int progress) {
        int oldProgress = getProgress();
        this.progress = progress;
        support.firePropertyChange("progress", oldProgress, getProgress()); //$NON-NLS-1$
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(String priority) {
        String oldPriority = getPriority();
        this.priority = priority;
        // Unlike the hyphenated names of the other properties, this event is named
        // "priorityMarkers", and listeners must use that exact name.
        support.firePropertyChange("priorityMarkers", oldPriority, getPriority()); //$NON-NLS-1$
    }

    public void updateStartDate() {
        DateInfo startDate = TaskInfoUtils.calculateStartDateInfo(this.task);
        setStartDate(startDate);
    }

    public void updateEndDate() {
        DateInfo date = TaskInfoUtils.calculateEndDateInfo(this.task);
        setEndDate(date);
    }

    public void updateProgress() {
        setProgress(TaskInfoUtils.calculateProgress(this.task));
    }

    public void updateCheckpoint() {
        setCheckpoint(TaskInfoUtils.getCheckPoint(this.task));
    }

    public void updatePriority() {
        // Priority is the id of the marker found under "priorityMarkers", or null when the task
        // has none.
        IMarker marker = TaskInfoUtils.findMarker(task, "priorityMarkers"); //$NON-NLS-1$
        setPriority(marker == null ? null : marker.getId());
    }

}
