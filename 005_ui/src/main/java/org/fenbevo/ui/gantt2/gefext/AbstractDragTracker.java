/*
 * Turns a mouse press, drag and release into one undoable command, showing a live preview while
 * the mouse moves. On mouse down a subclass fills an initial Status, and a copy of it becomes the
 * current Status, which is applied as the preview. Each drag lets the subclass update the current
 * Status against the initial one and applies it again. The release builds a command from both,
 * restores the initial Status and runs the command on the edit domain's stack. Deactivating in the
 * middle of a gesture restores the initial Status. Both fields are non-null together only while a
 * gesture is in progress.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;

public abstract class AbstractDragTracker extends AbstractTracker {

    /**
     * Key-value bag that describes one state of the dragged item. The typed getters return the
     * default when the key is absent or holds another type: getInteger(k, 5) returns 5 if k maps
     * to a Boolean.
     */
    protected static class Status {

        private Map<Object, Object> map;

        public Status() {
            map = new HashMap<Object, Object>();
        }

        /**
         * The map is copied, so later set calls on either object do not change the other.
         */
        public Status(Status source) {
            map = new HashMap<Object, Object>(source.map);
        }

        public Status set(Object key, Object value) {
            map.put(key, value);
            return this;
        }

        public Status set(Object key, int value) {
            map.put(key, Integer.valueOf(value));
            return this;
        }

        public Status set(Object key, boolean value) {
            map.put(key, Boolean.valueOf(value));
            return this;
        }

        /**
         * Replaces this Status's entries with a copy of the source's entries, without merging the
         * two.
         */
        public Status putAll(Status source) {
            map = new HashMap<Object, Object>(source.map);
            return this;
        }

        public Status clear() {
            map.clear();
            return this;
        }

        public Object get(Object key) {
            return map.get(key);
        }

        public int getInteger(Object key, int defaultValue) {
            Object value = map.get(key);
            return value instanceof Integer ? ((Integer) value).intValue()
                    : defaultValue;
        }

        public boolean getBoolean(Object key, boolean defaultValue) {
            Object value = map.get(key);
            return value instanceof Boolean ? ((Boolean) value)
                    .booleanValue() : defaultValue;
        }

        public String toString() {
            return map.toString();
        }

        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj == null || !(obj instanceof Status))
                return false;
            Status that = (Status) obj;
            return this.map.equals(that.map);
        }

    }

    private Status initStatus = null;
    private Status currentStatus = null;

    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
        Status status = new Status();
        boolean started = captureInitialStatus(me, status);
        initStatus = started ? status : null;
        // The current Status starts as a separate copy, so updates during the drag leave the
        // initial Status intact for restoring and for building the command.
        currentStatus = started ? new Status(status) : null;
        if (started) {
            applyStatus(currentStatus);
        }
        return started;
    }

    public boolean handleMouseUp(MouseEvent me, IViewer viewer) {
        // With no gesture in progress, the release is not handled.
        if (initStatus == null)
            return false;
        boolean updated = updateStatus(me, initStatus, currentStatus);
        // If updateStatus reports no change, both statuses are kept and false is returned.
        if (updated) {
            ICommandStack commandStack = getEditDomain().getCommandStack();
            // The command is built before restoreStatus, so the subclass still sees the final
            // current Status. The view then returns to its starting state, and only the executed
            // command makes the change lasting. No command is built when there is no command
            // stack.
            Command command = commandStack == null ? null : getCommand(
                    initStatus, currentStatus);
            restoreStatus(initStatus);
            if (commandStack != null && command != null) {
                commandStack.execute(command);
            }
            initStatus = null;
            currentStatus = null;
        }
        return updated;
    }

    public boolean handleMouseDrag(MouseDragEvent me, IViewer viewer) {
        if (initStatus == null)
            return false;
        // The subclass changes currentStatus in place, and the preview is applied again only when
        // it reports a change.
        boolean updated = updateStatus(me, initStatus, currentStatus);
        if (updated) {
            applyStatus(currentStatus);
        }
        return updated;
    }

    /*
     * @see gef.ITracker#deactivate()
     */
    public void deactivate() {
        // If deactivation interrupts a gesture, the preview is restored so that no uncommitted
        // change stays visible.
        if (initStatus != null) {
            restoreStatus(initStatus);
            initStatus = null;
            currentStatus = null;
        }
        super.deactivate();
    }

    protected Status getInitStatus() {
        return initStatus;
    }

    protected Status getCurrentStatus() {
        return currentStatus;
    }

    /**
     * By default, restoring means applying the initial Status again; subclasses can override this
     * when undoing the preview needs more.
     */
    protected void restoreStatus(Status initStatus) {
        applyStatus(initStatus);
    }

    protected abstract boolean captureInitialStatus(MouseEvent me,
            Status status);

    protected abstract void applyStatus(Status status);

    protected abstract boolean updateStatus(MouseEvent me, Status initStatus,
            Status currentStatus);

    protected abstract Command getCommand(Status initialStatus,
            Status currentStatus);

}
