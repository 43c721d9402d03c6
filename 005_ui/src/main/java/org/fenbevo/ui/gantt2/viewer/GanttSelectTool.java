/*
 * Tracker-enabled selection tool that sets the Gantt edit context id when created.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.ui.gantt2.gefext.TrackerEnabledSelectTool;

public class GanttSelectTool extends TrackerEnabledSelectTool {

    public GanttSelectTool() {
        setContextId("org.fenbevo.ui.context.gantt.edit");
    }

}
