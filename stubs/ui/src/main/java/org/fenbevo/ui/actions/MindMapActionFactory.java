// Host stand-in: the ids of the host's mind-map actions, and the actions it makes for a viewer.
package org.fenbevo.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.gef.IGraphicalViewer;

/**
 * Names the mind-map actions of a viewer's action registry by id, and makes those of them that
 * act on a viewer.
 */
public class MindMapActionFactory {

    public static final MindMapActionFactory ACTUAL_SIZE = new MindMapActionFactory("actualSize"); //$NON-NLS-1$
    public static final MindMapActionFactory COLLAPSE = new MindMapActionFactory("collapse"); //$NON-NLS-1$
    public static final MindMapActionFactory COLLAPSE_ALL = new MindMapActionFactory("collapseAll"); //$NON-NLS-1$
    public static final MindMapActionFactory EXTEND = new MindMapActionFactory("extend"); //$NON-NLS-1$
    public static final MindMapActionFactory EXTEND_ALL = new MindMapActionFactory("extendAll"); //$NON-NLS-1$
    public static final MindMapActionFactory DRILL_DOWN = new MindMapActionFactory("drillDown"); //$NON-NLS-1$
    public static final MindMapActionFactory DRILL_UP = new MindMapActionFactory("drillUp", "drill up"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory EDIT_TITLE = new MindMapActionFactory("editTitle"); //$NON-NLS-1$
    public static final MindMapActionFactory EDIT_LABEL = new MindMapActionFactory("editLabel"); //$NON-NLS-1$
    public static final MindMapActionFactory EDIT_NOTES = new MindMapActionFactory("editNotes"); //$NON-NLS-1$
    public static final MindMapActionFactory INSERT_TOPIC = new MindMapActionFactory("insertTopic", "create sibling"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory INSERT_SUBTOPIC = new MindMapActionFactory("insertSubtopic", "create child"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory INSERT_TOPIC_BEFORE = new MindMapActionFactory("insertTopicBefore", "create before"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory INSERT_PARENT_TOPIC = new MindMapActionFactory("insertParentTopic", "create parent"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory INSERT_IMAGE = new MindMapActionFactory("insertImage"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_RELATIONSHIP = new MindMapActionFactory("createRelationship"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_BOUNDARY = new MindMapActionFactory("createBoundary"); //$NON-NLS-1$
    public static final MindMapActionFactory CREATE_SUMMARY = new MindMapActionFactory("createSummary"); //$NON-NLS-1$
    public static final MindMapActionFactory MODIFY_HYPERLINK = new MindMapActionFactory("modifyHyperlink"); //$NON-NLS-1$
    public static final MindMapActionFactory ZOOM_IN = new MindMapActionFactory("zoomIn", "zoom in"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory ZOOM_OUT = new MindMapActionFactory("zoomOut", "zoom out"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory SELECT_BROTHERS = new MindMapActionFactory("selectBrothers", "select brothers"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory SELECT_CHILDREN = new MindMapActionFactory("selectChildren", "select children"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final MindMapActionFactory GO_HOME = new MindMapActionFactory("goHome", "go home"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final MindMapActionFactory PASTE = new MindMapActionFactory(
            ActionFactory.PASTE.getId(), ActionFactory.PASTE.getCommandId(), "paste"); //$NON-NLS-1$

    private static final MindMapActionFactory SELECT_ALL = new MindMapActionFactory(
            ActionFactory.SELECT_ALL.getId(), ActionFactory.SELECT_ALL.getCommandId(),
            "select all"); //$NON-NLS-1$

    private static final MindMapActionFactory[] VIEWER_ACTIONS = { INSERT_TOPIC,
            INSERT_SUBTOPIC, INSERT_TOPIC_BEFORE, INSERT_PARENT_TOPIC, PASTE, SELECT_ALL,
            ZOOM_IN, ZOOM_OUT, DRILL_UP, GO_HOME, SELECT_BROTHERS, SELECT_CHILDREN };

    private final String id;

    private final String commandId;

    private final String requestType;

    private MindMapActionFactory(String name) {
        this(name, null);
    }

    private MindMapActionFactory(String name, String requestType) {
        this("org.fenbevo.ui." + name, "org.fenbevo.ui.command." + name, requestType); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private MindMapActionFactory(String id, String commandId, String requestType) {
        this.id = id;
        this.commandId = commandId;
        this.requestType = requestType;
    }

    public String getId() {
        return id;
    }

    /**
     * The viewer's actions that this host makes (insert topic, subtopic, topic before, parent
     * topic, paste, select all, zoom in and out, drill up, go home, select brothers and
     * children): each hands its request to the viewer's edit domain, whose policies carry it out
     * on the model through undoable commands. The action definition id is the command's.
     */
    public static List<IAction> createViewerActions(final IGraphicalViewer viewer) {
        List<IAction> actions = new ArrayList<IAction>();
        for (final MindMapActionFactory factory : VIEWER_ACTIONS) {
            Action action = new Action() {
                public void run() {
                    viewer.getEditDomain().handleRequest(factory.requestType, viewer);
                }
            };
            action.setId(factory.id);
            action.setActionDefinitionId(factory.commandId);
            actions.add(action);
        }
        return actions;
    }

}
