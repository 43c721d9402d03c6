package org.fenbevo.ui.internal.taskinfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * One dependency of a task on a predecessor task. It wraps a "predecessor" element under the
 * "predecessors" child of the successor's task extension; the element's "task-id" attribute holds
 * the predecessor topic's id and its "type" attribute one of FS, SS, SF and FF. There is one
 * instance per element, so listeners registered on it hear the "type" and "task-id" events that
 * the modify commands fire on it.
 */
public class Dependency implements ICoreEventSource {

    /**
     * Finish to start: the successor starts when the predecessor finishes.
     */
    public static final String FS = "FS"; //$NON-NLS-1$

    /**
     * Start to start: the successor starts when the predecessor starts.
     */
    public static final String SS = "SS"; //$NON-NLS-1$

    /**
     * Start to finish: the successor finishes when the predecessor starts.
     */
    public static final String SF = "SF"; //$NON-NLS-1$

    /**
     * Finish to finish: the successor finishes when the predecessor finishes.
     */
    public static final String FF = "FF"; //$NON-NLS-1$

    /**
     * The types in the order they are offered for choice.
     */
    public static final String[] TYPES = { FS, SS, SF, FF };

    public static final String ATTR_TASK_ID = "task-id"; //$NON-NLS-1$

    public static final String ATTR_TYPE = "type"; //$NON-NLS-1$

    /**
     * The instance of each element. Entries go when their element is no longer used.
     */
    private static final Map<ITopicExtensionElement, WeakReference<Dependency>> instances
            = new WeakHashMap<ITopicExtensionElement, WeakReference<Dependency>>();

    private final ITopicExtensionElement element;

    private Dependency(ITopicExtensionElement element) {
        this.element = element;
    }

    /**
     * Returns the one instance for the element, creating it on first use.
     */
    public static Dependency getInstance(ITopicExtensionElement element) {
        if (element == null)
            return null;

        synchronized (instances) {
            WeakReference<Dependency> ref = instances.get(element);
            Dependency dependency = ref == null ? null : ref.get();
            if (dependency == null) {
                dependency = new Dependency(element);
                instances.put(element, new WeakReference<Dependency>(dependency));
            }
            return dependency;
        }
    }

    public ITopicExtensionElement getElement() {
        return element;
    }

    /**
     * The topic whose task extension holds the element. It stays known after the element has been
     * removed, so a removal can be undone.
     */
    public ITopic getSuccessor() {
        return element.getTopic();
    }

    /**
     * The id of the predecessor topic, or null when none is stored.
     */
    public String getTaskId() {
        return element.getAttribute(ATTR_TASK_ID);
    }

    /**
     * The predecessor topic found by its id in the successor's workbook, or null when it cannot
     * be found there (e.g. it has been deleted).
     */
    public ITopic getPredecessor() {
        String taskId = getTaskId();
        ITopic successor = getSuccessor();
        if (taskId == null || successor == null)
            return null;

        IWorkbook workbook = successor.getOwnedWorkbook();
        if (workbook == null)
            return null;

        Object predecessor = workbook.getElementById(taskId);
        return predecessor instanceof ITopic ? (ITopic) predecessor : null;
    }

    /**
     * The stored type as it is, normally one of FS, SS, SF and FF; null when none is stored.
     */
    public String getType() {
        return element.getAttribute(ATTR_TYPE);
    }

    /**
     * Events of a dependency go through the event support of its successor.
     */
    public ICoreEventSupport getCoreEventSupport() {
        ITopic successor = getSuccessor();
        if (successor instanceof ICoreEventSource)
            return ((ICoreEventSource) successor).getCoreEventSupport();
        return successor == null ? null
                : successor.getAdapter(ICoreEventSupport.class);
    }

    /**
     * The display name of the type, e.g. the text of Dependency_FS_label for "FS", or
     * Dependency_UnknownType for anything else.
     */
    public static String getTypeLabel(String type) {
        if (FS.equals(type))
            return TaskMessages.Dependency_FS_label;
        if (SS.equals(type))
            return TaskMessages.Dependency_SS_label;
        if (SF.equals(type))
            return TaskMessages.Dependency_SF_label;
        if (FF.equals(type))
            return TaskMessages.Dependency_FF_label;
        return TaskMessages.Dependency_UnknownType;
    }

    @Override
    public String toString() {
        return "Dependency{" + getTaskId() + " " + getType() + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

}
