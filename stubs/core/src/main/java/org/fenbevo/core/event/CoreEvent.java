// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * A change of a model element: its source, a type such as "titleText" or "topicAdd", and a
 * target (e.g. the added topic) or null.
 */
public class CoreEvent {

    private final ICoreEventSource source;

    private final String type;

    private final Object target;

    public CoreEvent(ICoreEventSource source, String type, Object target) {
        this.source = source;
        this.type = type;
        this.target = target;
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

    @Override
    public String toString() {
        return "CoreEvent{type=" + type + ", source=" + source //$NON-NLS-1$ //$NON-NLS-2$
                + ", target=" + target + "}"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
