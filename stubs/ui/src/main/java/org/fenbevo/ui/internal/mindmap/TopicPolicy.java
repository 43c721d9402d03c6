// Host stand-in: the edit policy of the topics in the host's mind-map viewers.
package org.fenbevo.ui.internal.mindmap;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;
import org.fenbevo.ui.commands.AddMarkerCommand;
import org.fenbevo.ui.commands.AddTopicCommand;
import org.fenbevo.ui.commands.DeleteTopicCommand;
import org.fenbevo.ui.commands.ModifyFoldedCommand;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.mindmap.MindMap;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * Carries out the requests on the target topics: delete, cut and copy (the titles, as text),
 * collapse and extend, edit (title) and edit label (through the edit tools), add marker (parameter
 * markerId), drill down (the viewer shows the topic's tree), drop (see MindMapDNDClientBase),
 * create sibling, before, child and parent (a new topic after or before the first target, under
 * it, or in its place with the target under it; under the central topic for a sibling of it),
 * paste (each line of the clipboard's text a subtopic of the first target), select brothers and
 * children (of the targets); the requests on the whole map go to the sheet's policy.
 * Changes go onto the request's command stack.
 */
public class TopicPolicy extends AbstractEditPolicy {

    public static final String KEY = "org.fenbevo.ui.editPolicy.topic"; //$NON-NLS-1$

    private static final List<String> TYPES = List.of("delete", "cut", "copy", "collapse", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "extend", "edit", "edit label", "add marker", "drill down", "drop", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "create sibling", "create child", "create before", "create parent", "paste", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "select brothers", "select children"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final List<String> MAP_TYPES = List.of("collapse all", "extend all", //$NON-NLS-1$ //$NON-NLS-2$
            "actual size", "select all", "zoom in", "zoom out", "drill up", "go home"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    @Override
    public boolean understands(String requestType) {
        return TYPES.contains(requestType) || MAP_TYPES.contains(requestType);
    }

    @Override
    public void handle(Request request) {
        String type = request.getType();
        if (MAP_TYPES.contains(type)) {
            MindMapUI.getEditPolicyManager().getEditPolicy(SheetPolicy.KEY).handle(request);
            return;
        }
        List<ITopic> topics = getTopics(request);
        if (topics.isEmpty())
            return;
        List<Command> commands = new ArrayList<Command>();
        List<ITopic> selected = new ArrayList<ITopic>();
        ITopic central = MindMapUtils.getCentralTopic(request.getTargetViewer());
        if ("copy".equals(type) || "cut".equals(type)) //$NON-NLS-1$ //$NON-NLS-2$
            copy(topics);
        if ("delete".equals(type) || "cut".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            for (ITopic topic : topics) {
                if (!topic.isRoot() && topic != central)
                    commands.add(new DeleteTopicCommand(topic));
            }
        } else if ("collapse".equals(type) || "extend".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            for (ITopic topic : topics) {
                if (topic.hasChildren(ITopic.ATTACHED))
                    commands.add(new ModifyFoldedCommand(topic, "collapse".equals(type))); //$NON-NLS-1$
            }
        } else if ("edit".equals(type)) { //$NON-NLS-1$
            edit(request, "org.fenbevo.ui.tool.editTopicTitle"); //$NON-NLS-1$
        } else if ("edit label".equals(type)) { //$NON-NLS-1$
            edit(request, "org.fenbevo.ui.tool.editLabel"); //$NON-NLS-1$
        } else if ("add marker".equals(type)) { //$NON-NLS-1$
            Object markerId = request.getParameter("markerId"); //$NON-NLS-1$
            for (ITopic topic : topics) {
                if (markerId instanceof String)
                    commands.add(new AddMarkerCommand(topic, (String) markerId));
            }
        } else if ("drill down".equals(type)) { //$NON-NLS-1$
            IViewer viewer = request.getTargetViewer();
            if (viewer instanceof MindMapViewer)
                viewer.setInput(new MindMap(topics.get(0).getOwnedSheet(), topics.get(0)));
        } else if ("drop".equals(type)) { //$NON-NLS-1$
            ((MindMapDNDClientBase) request.getParameter(MindMapDNDClientBase.PARAM_CLIENT))
                    .drop(request, topics.get(0));
        } else if (type.startsWith("create ") || "paste".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            selected = create(type, topics.get(0), topics.get(0) == central, commands);
        } else if (type.startsWith("select ")) { //$NON-NLS-1$
            for (ITopic topic : topics) {
                ITopic parent = "select children".equals(type) ? topic : topic.getParent(); //$NON-NLS-1$
                if (parent != null)
                    selected.addAll(parent.getChildren(ITopic.ATTACHED));
            }
        }
        execute(request, commands, type);
        if (!selected.isEmpty())
            request.getTargetViewer().setSelection(new StructuredSelection(selected));
    }

    /**
     * Adds the commands of a create or paste request on the topic.
     *
     * @return the new topics
     */
    private static List<ITopic> create(String type, ITopic topic, boolean central,
            List<Command> commands) {
        List<ITopic> added = new ArrayList<ITopic>();
        for (String title : "paste".equals(type) ? paste() //$NON-NLS-1$
                : List.of(MindMapMessages.NewTopic_title)) {
            ITopic newTopic = topic.getOwnedWorkbook().createTopic();
            newTopic.setTitleText(title);
            added.add(newTopic);
        }
        if (central && "create parent".equals(type)) //$NON-NLS-1$
            return List.of();
        if (central || "create child".equals(type) || "paste".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            for (ITopic newTopic : added)
                commands.add(new AddTopicCommand(topic, newTopic));
            return added;
        }
        if ("create parent".equals(type)) //$NON-NLS-1$
            commands.add(new DeleteTopicCommand(topic));
        commands.add(new AddTopicCommand(topic.getParent(), added.get(0), topic.getType(),
                topic.getIndex() + ("create sibling".equals(type) ? 1 : 0))); //$NON-NLS-1$
        if ("create parent".equals(type)) //$NON-NLS-1$
            commands.add(new AddTopicCommand(added.get(0), topic));
        return added;
    }

    /**
     * The lines of the clipboard's text.
     */
    private static List<String> paste() {
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        String text = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        return text == null || text.isBlank() ? List.of() : List.of(text.strip().split("\\R+")); //$NON-NLS-1$
    }

    static void execute(Request request, List<Command> commands, String label) {
        ICommandStack stack = request.getTargetCommandStack();
        if (commands.isEmpty() || stack == null)
            return;
        CompoundCommand command = new CompoundCommand(commands);
        command.setLabel(commands.size() == 1 ? commands.get(0).getLabel() : label);
        stack.execute(command);
    }

    private static List<ITopic> getTopics(Request request) {
        List<ITopic> topics = new ArrayList<ITopic>();
        for (IPart part : request.getTargets()) {
            if (part.getModel() instanceof ITopic)
                topics.add((ITopic) part.getModel());
        }
        return topics;
    }

    private static void copy(List<ITopic> topics) {
        StringBuilder text = new StringBuilder();
        for (ITopic topic : topics) {
            if (text.length() > 0)
                text.append('\n');
            text.append(topic.getTitleText());
        }
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        clipboard.setContents(new Object[] { text.toString() },
                new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
    }

    /**
     * The edit tool takes over the request.
     */
    private static void edit(Request request, String toolId) {
        EditDomain domain = request.getTargetViewer().getEditDomain();
        if (domain == null || domain.getTool(toolId) == null)
            return;
        domain.setActiveTool(toolId);
        domain.getTool(toolId).handleRequest(request);
    }

}
