/*
 * A tracker-enabled select tool registered under the task-tree edit context id.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.ui.gantt2.gefext.TrackerEnabledSelectTool;

public class TaskTreeEditTool extends TrackerEnabledSelectTool {

    public TaskTreeEditTool() {
        setContextId("org.fenbevo.ui.context.gantt.taskTreeEdit"); //$NON-NLS-1$
    }

}
