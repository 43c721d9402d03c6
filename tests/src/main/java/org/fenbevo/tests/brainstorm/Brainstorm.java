package org.fenbevo.tests.brainstorm;

import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.brainstorm.BrainstormViewer;
import org.fenbevo.ui.internal.brainstorm.BrainstormWindow;

/**
 * What the brainstorm and idea factory tests share.
 */
public class Brainstorm {

    /**
     * Opens the brainstorm window on the editor as the licence gate of BrainstormModeHandler would.
     */
    public static BrainstormWindow openWindow(IGraphicalEditor editor) {
        EditDomain editDomain = editor.getActivePageInstance().getEditDomain();
        editDomain.setActiveTool(editDomain.getDefaultToolType());
        BrainstormWindow window = new BrainstormWindow(editor.getSite().getShell());
        window.setSourceEditor(editor);
        window.open();
        Workbench.processEvents();
        return window;
    }

    /**
     * A press and release of the left (or other) button at the figure's centre, on the part.
     */
    public static void click(BrainstormViewer viewer, IFigure figure, IPart target,
            boolean left) {
        MouseEvent event = new MouseEvent(target, figure.getBounds().getCenter(), left);
        viewer.getEditDomain().handleMouseDown(event, viewer);
        viewer.getEditDomain().handleMouseUp(event, viewer);
        Workbench.processEvents();
    }

    /**
     * Executes the command with its handler as the workbench does while the shell is active.
     */
    public static void execute(Shell activeShell, String commandId, Map<String, String> parameters)
            throws Exception {
        IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
        IEvaluationContext context = handlerService.createContextSnapshot(false);
        context.addVariable(ISources.ACTIVE_SHELL_NAME, activeShell);
        ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
        handlerService.executeCommandInContext(ParameterizedCommand.generateCommand(
                commandService.getCommand(commandId), parameters), null, context);
        Workbench.processEvents();
    }

    /**
     * The first control of the type under the control that passes the test, or null.
     */
    public static <T extends Control> T find(Control control, Class<T> type,
            java.util.function.Predicate<T> test) {
        return Workbench.find(control, type).stream().filter(test).findFirst().orElse(null);
    }

}
