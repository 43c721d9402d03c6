// Host stand-in: the select tool of the host's mind-map editor.
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.tool.SelectTool;
import org.fenbevo.ui.commands.AddImageTopicCommand;

/**
 * Selects as the select tool does, hands a request with a target part (such as "drop") to the
 * part, and carries out the "add_image" request: each image file of the parameter "paths" (a
 * String[]) becomes a subtopic of the selected topic, or of the central topic when no topic is
 * selected, in one undoable command.
 */
public class MindMapSelectTool extends SelectTool {

    public static final String REQ_ADD_IMAGE = "add_image"; //$NON-NLS-1$

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        handleTargetRequest(request);
        if (!REQ_ADD_IMAGE.equals(request.getType()) || getTargetViewer() == null)
            return;
        Object selected = ((IStructuredSelection) getTargetViewer().getSelection())
                .getFirstElement();
        ITopic parent = selected instanceof ITopic ? (ITopic) selected
                : ((ISheet) getTargetViewer().getInput()).getRootTopic();
        List<Command> commands = new ArrayList<Command>();
        for (String path : (String[]) request.getParameter("paths")) { //$NON-NLS-1$
            commands.add(new AddImageTopicCommand(parent, path));
        }
        ICommandStack commandStack = request.getTargetCommandStack();
        if (commands.isEmpty() || commandStack == null)
            return;
        commandStack.execute(new CompoundCommand("Insert Image", commands)); //$NON-NLS-1$
        request.markHandled();
    }

}
