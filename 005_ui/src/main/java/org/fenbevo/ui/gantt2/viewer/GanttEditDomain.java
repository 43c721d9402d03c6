/*
 * Edit domain for the Gantt viewer that installs its select and edit tools. It also holds the
 * viewer, a configuration object and a timeline model for the viewer's parts to read.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.gef.EditDomain;

public class GanttEditDomain extends EditDomain {

    private GanttViewer ganttViewer;

    /**
     * Each domain creates its own configuration and timeline model, so they are not shared between
     * viewers.
     */
    private Configurations configurations = new Configurations();

    private TimelineModel timelineZoomModel;

    public GanttEditDomain(GanttViewer viewer) {
        this.timelineZoomModel = new TimelineModel();
        this.ganttViewer = viewer;

        installTool("select tool", new GanttSelectTool());
        installTool("edit tool", new TaskTreeEditTool());
    }

    public GanttViewer getGanttViewer() {
        return this.ganttViewer;
    }

    public Configurations getConfigurations() {
        return configurations;
    }

    public TimelineModel getTimelineModel() {
        return timelineZoomModel;
    }

}
