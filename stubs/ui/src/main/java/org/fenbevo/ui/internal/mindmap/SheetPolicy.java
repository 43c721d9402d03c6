// Host stand-in: the edit policy of the sheet in the host's mind-map viewers.
package org.fenbevo.ui.internal.mindmap;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.ZoomManager;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;
import org.fenbevo.ui.commands.ModifyFoldedCommand;
import org.fenbevo.ui.commands.ModifyStyleCommand;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.mindmap.MindMap;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * Carries out the requests on the whole map: collapse all and extend all (every topic below the
 * viewer's central topic that has subtopics), actual size (zoom 1), zoom (to the scale of the
 * parameter "zoomScale", within the zoom manager's constraints), zoom in and out (by a quarter),
 * drop (onto the central topic), modify style (the sheet's fill, parameter
 * "styleProperty.svg:fill", labelled by "commandLabel"), select all (the central topic and all
 * below it), drill up (the viewer shows the tree of its central topic's parent) and go home (the
 * viewer shows the whole sheet, its central topic selected).
 */
public class SheetPolicy extends AbstractEditPolicy {

    public static final String KEY = "org.fenbevo.ui.editPolicy.sheet"; //$NON-NLS-1$

    private static final List<String> TYPES = List.of("collapse all", "extend all", //$NON-NLS-1$ //$NON-NLS-2$
            "actual size", "zoom", "zoom in", "zoom out", "drop", "modify style", "select all", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            "drill up", "go home"); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    public boolean understands(String requestType) {
        return TYPES.contains(requestType);
    }

    @Override
    public void handle(Request request) {
        String type = request.getType();
        ITopic central = MindMapUtils.getCentralTopic(request.getTargetViewer());
        if ("actual size".equals(type)) { //$NON-NLS-1$
            if (request.getTargetViewer() instanceof IGraphicalViewer)
                ((IGraphicalViewer) request.getTargetViewer()).getZoomManager().setScale(1.0);
        } else if (type.startsWith("zoom")) { //$NON-NLS-1$
            if (request.getTargetViewer() instanceof IGraphicalViewer) {
                ZoomManager zoomManager = ((IGraphicalViewer) request.getTargetViewer())
                        .getZoomManager();
                double scale = "zoom".equals(type) ? (Double) request.getParameter("zoomScale") //$NON-NLS-1$ //$NON-NLS-2$
                        : zoomManager.getScale() * ("zoom in".equals(type) ? 1.25 : 0.8); //$NON-NLS-1$
                zoomManager.setScale(Math.max(zoomManager.getMin(), Math.min(zoomManager
                        .getMax(), scale)));
            }
        } else if ("drop".equals(type)) { //$NON-NLS-1$
            if (central != null)
                ((MindMapDNDClientBase) request.getParameter(MindMapDNDClientBase.PARAM_CLIENT))
                        .drop(request, central);
        } else if ("modify style".equals(type)) { //$NON-NLS-1$
            List<Command> commands = new ArrayList<Command>();
            for (IPart part : request.getTargets()) {
                if (part.getModel() instanceof ISheet)
                    commands.add(new ModifyStyleCommand((ISheet) part.getModel(), "svg:fill", //$NON-NLS-1$
                            (String) request.getParameter("styleProperty.svg:fill"))); //$NON-NLS-1$
            }
            TopicPolicy.execute(request, commands, (String) request.getParameter("commandLabel")); //$NON-NLS-1$
        } else if ("select all".equals(type)) { //$NON-NLS-1$
            List<ITopic> topics = new ArrayList<ITopic>();
            if (central != null)
                collect(central, topics);
            request.getTargetViewer().setSelection(new StructuredSelection(topics));
        } else if ("drill up".equals(type) || "go home".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
            IViewer viewer = request.getTargetViewer();
            if (viewer instanceof MindMapViewer && central != null) {
                ISheet sheet = ((MindMapViewer) viewer).getSheet();
                ITopic parent = "go home".equals(type) ? sheet.getRootTopic() //$NON-NLS-1$
                        : central.getParent();
                if (parent != null)
                    viewer.setInput(new MindMap(sheet, parent));
            }
            if ("go home".equals(type)) //$NON-NLS-1$
                viewer.setSelection(new StructuredSelection(MindMapUtils.getCentralTopic(viewer)));
        } else if (central != null) {
            List<Command> commands = new ArrayList<Command>();
            fold(central, "collapse all".equals(type), commands); //$NON-NLS-1$
            TopicPolicy.execute(request, commands, type);
        }
    }

    private static void collect(ITopic topic, List<ITopic> topics) {
        topics.add(topic);
        for (ITopic child : topic.getChildren(ITopic.ATTACHED))
            collect(child, topics);
    }

    private static void fold(ITopic parent, boolean folded, List<Command> commands) {
        for (ITopic topic : parent.getChildren(ITopic.ATTACHED)) {
            if (topic.hasChildren(ITopic.ATTACHED) && topic.isFolded() != folded)
                commands.add(new ModifyFoldedCommand(topic, folded));
            fold(topic, folded, commands);
        }
    }

}
