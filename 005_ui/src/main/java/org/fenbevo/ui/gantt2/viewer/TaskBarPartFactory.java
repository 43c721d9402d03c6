/*
 * Maps model objects to viewer parts: dependencies become connection parts, and any other model
 * becomes a TaskBarPart; DEFAULT is a shared instance.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.ui.internal.taskinfo.Dependency;

public class TaskBarPartFactory implements IPartFactory {

    public static final TaskBarPartFactory DEFAULT = new TaskBarPartFactory();

    public IPart createPart(IPart context, Object model) {
        if (model instanceof Dependency) {
            return new DependencyConnectionPart(model);
        }
        return new TaskBarPart(model);
    }
}
