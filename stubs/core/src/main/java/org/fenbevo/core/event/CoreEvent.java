// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * A change of a model element: its source, a type such as "titleText" or "topicAdd", and a
 * target (e.g. the added topic) or old and new values.
 */
public class CoreEvent {

    private final ICoreEventSource source;

    private final String type;

    private final Object target;

    private final Object oldValue;

    private final Object newValue;

    private final int index;

    /**
     * @param index
     *            the index of the target, or -1 when it has none
     */
    public CoreEvent(ICoreEventSource source, String type, Object target,
            Object oldValue, Object newValue, int index) {
        this.source = source;
        this.type = type;
        this.target = target;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.index = index;
    }

    public ICoreEventSource getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "CoreEvent{type=" + type + ", source=" + source //$NON-NLS-1$ //$NON-NLS-2$
                + ", target=" + target + "}"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
