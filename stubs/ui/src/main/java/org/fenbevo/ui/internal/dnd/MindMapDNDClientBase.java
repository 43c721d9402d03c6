// Host stand-in: the base of the host's drag-and-drop clients of mind-map viewers.
package org.fenbevo.ui.internal.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.commands.AddTopicCommand;

/**
 * A client brings the data of its transfer into a map. Plug-ins register clients at the point
 * org.fenbevo.ui.editorContributions (dndClient); a mind-map viewer drops their data onto a topic
 * with a "drop" request that carries the client (PARAM_CLIENT) and the data (PARAM_DATA).
 */
public abstract class MindMapDNDClientBase {

    public static final String PARAM_CLIENT = "dndClient"; //$NON-NLS-1$

    public static final String PARAM_DATA = "dndData"; //$NON-NLS-1$

    public abstract Transfer getTransfer();

    public abstract Object getData(Transfer transfer, TransferData data);

    /**
     * The transfer data of the viewer's elements, for a drag out of the viewer.
     */
    public abstract Object toTransferData(Object[] viewerElements, IViewer viewer);

    /**
     * The elements (new topics) that the dropped data makes in the workbook.
     */
    protected Object[] toViewerElements(Object data, Request request, IWorkbook workbook,
            ITopic parent, boolean isTree) {
        return null;
    }

    /**
     * Adds the commands of the drop: each new topic goes under the parent.
     */
    protected void makeDNDCommands(Request request, IWorkbook workbook, ITopic parent,
            Object[] viewerElements, List<Command> commands, boolean fromNative) {
        for (Object element : viewerElements) {
            if (element instanceof ITopic)
                commands.add(new AddTopicCommand(parent, (ITopic) element));
        }
    }

    /**
     * Carries out the drop request onto the parent as one command on the request's stack.
     */
    public void drop(Request request, ITopic parent) {
        IWorkbook workbook = parent.getOwnedWorkbook();
        Object[] elements = toViewerElements(request.getParameter(PARAM_DATA), request,
                workbook, parent, false);
        ICommandStack stack = request.getTargetCommandStack();
        if (elements == null || elements.length == 0 || stack == null)
            return;
        List<Command> commands = new ArrayList<Command>();
        makeDNDCommands(request, workbook, parent, elements, commands, false);
        if (!commands.isEmpty())
            stack.execute(new CompoundCommand("Drop", commands)); //$NON-NLS-1$
    }

}
