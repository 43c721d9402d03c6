/*
 * Creates a TaskTreeItemPart for any model object, with or without a GanttViewer. DEFAULT can be
 * shared because the factory keeps no state.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;

public class TaskTreePartFactory implements IPartFactory {

    public static final TaskTreePartFactory DEFAULT = new TaskTreePartFactory();

    public IPart createPart(IPart context, Object model) {
        return new TaskTreeItemPart(context, model);
    }

    public IPart createPart(IPart context, Object model,
            GanttViewer ganttViewer) {
        return new TaskTreeItemPart(context, model, ganttViewer);
    }

}
