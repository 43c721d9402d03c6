// Host stand-in: the edit domain of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.policy.IEditPolicy;
import org.fenbevo.gef.tool.ITool;

/**
 * Holds the tools of one or more viewers, by id, and the command stack they work on. Viewers pass
 * their mouse events here and the active tool handles them. Until another tool is activated, the
 * default tool (GEF.TOOL_SELECT unless changed) is the active one.
 */
public class EditDomain {

    private Map<String, ITool> tools = new HashMap<String, ITool>();

    private String defaultToolType = GEF.TOOL_SELECT;

    private ITool activeTool = null;

    private ICommandStack commandStack = null;

    private final PartRoles partRoles = new PartRoles();

    private final List<IEditDomainListener> listeners = new ArrayList<IEditDomainListener>();

    private final Map<String, IEditPolicy> editPolicies = new HashMap<String, IEditPolicy>();

    public EditDomain() {
    }

    /**
     * A tool installed over the active one takes its place at once.
     */
    public void installTool(String type, ITool tool) {
        if (type == null || tool == null)
            return;
        ITool oldTool = tools.put(type, tool);
        tool.setDomain(this);
        if (oldTool != null && oldTool == activeTool) {
            oldTool.deactivate(tool);
            activeTool = null;
            setActiveTool(type);
        }
    }

    public ITool getTool(String type) {
        return type == null ? null : tools.get(type);
    }

    /**
     * An id with no installed tool leaves the active tool as it is.
     */
    public void setActiveTool(String type) {
        ITool tool = getTool(type);
        if (tool == null || tool == activeTool)
            return;
        ITool oldTool = activeTool;
        if (oldTool != null)
            oldTool.deactivate(tool);
        activeTool = tool;
        tool.activate(oldTool);
        for (IEditDomainListener listener : new ArrayList<IEditDomainListener>(
                listeners)) {
            listener.activeToolChanged(oldTool, tool);
        }
    }

    public void addEditDomainListener(IEditDomainListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public ITool getActiveTool() {
        if (activeTool == null)
            setActiveTool(defaultToolType);
        return activeTool;
    }

    public String getDefaultToolType() {
        return defaultToolType;
    }

    public void setDefaultTool(String type) {
        this.defaultToolType = type;
    }

    public ITool getDefaultTool() {
        return getTool(defaultToolType);
    }

    public ICommandStack getCommandStack() {
        return commandStack;
    }

    public void setCommandStack(ICommandStack commandStack) {
        this.commandStack = commandStack;
    }

    /**
     * The roles under which the parts' request handlers look for the policies of request types.
     */
    public PartRoles getPartRoles() {
        return partRoles;
    }

    /**
     * Installs a policy that parts name by its key.
     */
    public void installEditPolicy(String key, IEditPolicy policy) {
        editPolicies.put(key, policy);
    }

    /**
     * The policy of the key that a part installed under the role, or null.
     */
    public IEditPolicy getEditPolicy(String role, String key) {
        return key == null ? null : editPolicies.get(key);
    }

    /**
     * The request goes to the active tool; one that no tool understands stays unhandled.
     */
    public void handleRequest(Request request) {
        if (request == null)
            return;
        ITool tool = getActiveTool();
        if (tool != null)
            tool.handleRequest(request);
    }

    public void handleRequest(String requestType, IViewer viewer) {
        handleRequest(new Request(requestType).setDomain(this).setViewer(
                viewer));
    }

    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseDown(me, viewer);
    }

    public boolean handleMouseUp(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseUp(me, viewer);
    }

    public boolean handleMouseDoubleClick(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseDoubleClick(me, viewer);
    }

    public boolean handleMouseMove(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseMove(me, viewer);
    }

    public boolean handleMouseEntered(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseEntered(me, viewer);
    }

    public boolean handleMouseExited(MouseEvent me, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleMouseExited(me, viewer);
    }

    public boolean handleKeyDown(KeyEvent ke, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleKeyDown(ke, viewer);
    }

    public boolean handleKeyUp(KeyEvent ke, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleKeyUp(ke, viewer);
    }

    public boolean handleKeyTraversed(KeyEvent ke, IViewer viewer) {
        ITool tool = getActiveTool();
        return tool != null && tool.handleKeyTraversed(ke, viewer);
    }

    /**
     * Deactivates the active tool.
     */
    public void dispose() {
        if (activeTool != null) {
            activeTool.deactivate(null);
            activeTool = null;
        }
    }

}
