/*
 * Sets up the edit domain for the brainstorm viewer. It maps request types to part roles, installs
 * the tools under their ids, and makes the select tool the default. getEditPolicy only answers for
 * a fixed set of twelve roles. When the domain's own lookup yields nothing, it falls back to the
 * global edit-policy manager. For example, the "modify style" request maps to "modifiable role";
 * that role is accepted, so super is asked first and the manager is asked by key if super has no
 * policy.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.policy.IEditPolicy;
import org.fenbevo.gef.policy.NullEditPolicy;
import org.fenbevo.gef.tool.BrowsingTool;
import org.fenbevo.ui.internal.tools.BoundaryCreateTool;
import org.fenbevo.ui.internal.tools.FloatingTopicCreateTool;
import org.fenbevo.ui.internal.tools.ImageMoveTool;
import org.fenbevo.ui.internal.tools.ImageResizeTool;
import org.fenbevo.ui.internal.tools.LabelEditTool;
import org.fenbevo.ui.internal.tools.MindMapDndTool;
import org.fenbevo.ui.internal.tools.MindMapTraverseTool;
import org.fenbevo.ui.internal.tools.RangeResizeTool;
import org.fenbevo.ui.internal.tools.RelationshipCreateTool;
import org.fenbevo.ui.internal.tools.RelationshipMoveTool;
import org.fenbevo.ui.internal.tools.SummaryCreateTool;
import org.fenbevo.ui.internal.tools.TopicAreaSelectTool;
import org.fenbevo.ui.internal.tools.TopicMoveTool;
import org.fenbevo.ui.internal.tools.TopicTitleEditTool;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.tools.TitleEditTool;

public class BrainstormEditDomain extends EditDomain {

    public BrainstormEditDomain() {

        // Each call maps a request type string to a role name. Several request types share one
        // role: all create and add requests map to "creatable role", and both relationship moves
        // map to "movable role".
        getPartRoles().setRole("create child", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("create before", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("create parent", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("create floating", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("create relationship", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("move control point", //$NON-NLS-1$
                "movable role"); //$NON-NLS-1$
        getPartRoles().setRole("retarget relationship", //$NON-NLS-1$
                "movable role"); //$NON-NLS-1$
        getPartRoles().setRole("create boundary", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("create summary", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("add image", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("add marker", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("add attachment", //$NON-NLS-1$
                "creatable role"); //$NON-NLS-1$
        getPartRoles().setRole("edit label", //$NON-NLS-1$
                "editable role"); //$NON-NLS-1$
        getPartRoles().setRole("modify label", //$NON-NLS-1$
                "modifiable role"); //$NON-NLS-1$
        getPartRoles().setRole("modify hyperlink", //$NON-NLS-1$
                "modifiable role"); //$NON-NLS-1$
        getPartRoles().setRole("modify range", //$NON-NLS-1$
                "modifiable role"); //$NON-NLS-1$
        getPartRoles().setRole("reset position", //$NON-NLS-1$
                "modifiable role"); //$NON-NLS-1$
        // Maps the style change sent by the background popup to a role that understand accepts.
        getPartRoles().setRole("modify style", "modifiable role"); //$NON-NLS-1$ //$NON-NLS-2$
        getPartRoles().setRole("drop", "drop target role"); //$NON-NLS-1$ //$NON-NLS-2$

        // Tools are stored under their id strings, mixing short ids and namespaced ones.
        installTool("dnd tool", new MindMapDndTool()); //$NON-NLS-1$

        installTool("select tool", new BrainstormSelectTool()); //$NON-NLS-1$
        installTool("browse tool", new BrowsingTool()); //$NON-NLS-1$
        installTool("area select tool", new TopicAreaSelectTool()); //$NON-NLS-1$
        // Two title-editing tools are installed: a topic-specific one under a namespaced id and a
        // general one under "edit tool".
        installTool("org.fenbevo.ui.tool.editTopicTitle", new TopicTitleEditTool()); //$NON-NLS-1$
        installTool("edit tool", new TitleEditTool()); //$NON-NLS-1$

        installTool("org.fenbevo.ui.tool.editLabel", new LabelEditTool()); //$NON-NLS-1$
        installTool("org.fenbevo.ui.tool.createFloatingTopic", //$NON-NLS-1$
                new FloatingTopicCreateTool());
        installTool("org.fenbevo.ui.tool.createRelationship", //$NON-NLS-1$
                new RelationshipCreateTool());
        installTool("org.fenbevo.ui.tool.moveRelationship", //$NON-NLS-1$
                new RelationshipMoveTool());
        installTool("org.fenbevo.ui.tool.createBoundary", new BoundaryCreateTool()); //$NON-NLS-1$
        installTool("org.fenbevo.ui.tool.createSummary", new SummaryCreateTool()); //$NON-NLS-1$

        installTool("org.fenbevo.ui.tool.resizeRange", new RangeResizeTool()); //$NON-NLS-1$

        installTool("org.fenbevo.ui.tool.moveTopic", new TopicMoveTool()); //$NON-NLS-1$
        installTool("org.fenbevo.ui.tool.resizeImage", new ImageResizeTool()); //$NON-NLS-1$
        installTool("org.fenbevo.ui.tool.moveImage", new ImageMoveTool()); //$NON-NLS-1$

        installTool("traverse tool", new MindMapTraverseTool()); //$NON-NLS-1$

        // The id must match one installed above; here it is the brainstorm select tool.
        setDefaultTool("select tool"); //$NON-NLS-1$
    }

    @Override
    public IEditPolicy getEditPolicy(String role, String key) {
        if (!this.understand(role))
            return NullEditPolicy.getInstance();
        IEditPolicy policy = super.getEditPolicy(role, key);
        // Checked by identity against the singleton. The fallback looks up by key alone, ignoring
        // the role.
        if (policy == null || policy == NullEditPolicy.getInstance()) {
            return MindMapUI.getEditPolicyManager().getEditPolicy(key);
        }
        return policy;
    }

    /**
     * Also accepts roles that the constructor never assigns, such as the selectable, deletable and
     * navigable roles. Any role not listed, including a misspelt one, is refused.
     */
    private boolean understand(String role) {
        return "navigable role".equals(role) //$NON-NLS-1$
                || "selectable role".equals(role) //$NON-NLS-1$
                || "filterable role".equals(role) //$NON-NLS-1$
                || "traversable role".equals(role) //$NON-NLS-1$
                || "scalable role".equals(role) //$NON-NLS-1$
                || "editable role".equals(role) //$NON-NLS-1$
                || "modifiable role".equals(role) //$NON-NLS-1$
                || "creatable role".equals(role) //$NON-NLS-1$
                || "deletable role".equals(role) //$NON-NLS-1$
                || "movable role".equals(role) //$NON-NLS-1$
                || "drop target role".equals(role) //$NON-NLS-1$
                || "extendable role".equals(role); //$NON-NLS-1$
    }

}
