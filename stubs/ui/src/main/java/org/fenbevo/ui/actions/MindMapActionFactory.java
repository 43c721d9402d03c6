// Host stand-in: the ids of the host's mind-map actions.
package org.fenbevo.ui.actions;

/**
 * Names the mind-map actions of a viewer's action registry by id.
 */
public class MindMapActionFactory {

    public static final MindMapActionFactory ACTUAL_SIZE = new MindMapActionFactory("actualSize"); //$NON-NLS-1$
    public static final MindMapActionFactory COLLAPSE = new MindMapActionFactory("collapse"); //$NON-NLS-1$
    public static final MindMapActionFactory COLLAPSE_ALL = new MindMapActionFactory("collapseAll"); //$NON-NLS-1$
    public static final MindMapActionFactory EXTEND = new MindMapActionFactory("extend"); //$NON-NLS-1$
    public static final MindMapActionFactory EXTEND_ALL = new MindMapActionFactory("extendAll"); //$NON-NLS-1$
    public static final MindMapActionFactory DRILL_DOWN = new MindMapActionFactory("drillDown"); //$NON-NLS-1$
    public static final MindMapActionFactory DRILL_UP = new MindMapActionFactory("drillUp"); //$NON-NLS-1$
    public static final MindMapActionFactory EDIT_TITLE = new MindMapActionFactory("editTitle"); //$NON-NLS-1$
    public static final MindMapActionFactory EDIT_LABEL = new MindMapActionFactory("editLabel"); //$NON-NLS-1$
    public static final MindMapActionFactory EDIT_NOTES = new MindMapActionFactory("editNotes"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_TOPIC = new MindMapActionFactory("insertTopic"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_SUBTOPIC = new MindMapActionFactory("insertSubtopic"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_TOPIC_BEFORE = new MindMapActionFactory("insertTopicBefore"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_PARENT_TOPIC = new MindMapActionFactory("insertParentTopic"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_IMAGE = new MindMapActionFactory("insertImage"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_RELATIONSHIP = new MindMapActionFactory("createRelationship"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_BOUNDARY = new MindMapActionFactory("createBoundary"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_SUMMARY = new MindMapActionFactory("createSummary"); //$NON-NLS-1$
    public static final MindMapActionFactory MODIFY_HYPERLINK = new MindMapActionFactory("modifyHyperlink"); //$NON-NLS-1$
    public static final MindMapActionFactory ZOOM_IN = new MindMapActionFactory("zoomIn"); //$NON-NLS-1$
    public static final MindMapActionFactory ZOOM_OUT = new MindMapActionFactory("zoomOut"); //$NON-NLS-1$
    public static final MindMapActionFactory SELECT_BROTHERS = new MindMapActionFactory("selectBrothers"); //$NON-NLS-1$
    public static final MindMapActionFactory SELECT_CHILDREN = new MindMapActionFactory("selectChildren"); //$NON-NLS-1$
    public static final MindMapActionFactory GO_HOME = new MindMapActionFactory("goHome"); //$NON-NLS-1$

    private final String id;

    private MindMapActionFactory(String name) {
        this.id = "org.fenbevo.ui." + name; //$NON-NLS-1$
    }

    public String getId() {
        return id;
    }

}
