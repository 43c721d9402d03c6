// Host stand-in: the host's handler of org.fenbevo.ui.command.showModelPart.
package org.fenbevo.ui.internal.e4handlers;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.e4models.ModelPagePart;
import org.fenbevo.ui.internal.utils.E4Utils;

/**
 * Shows the e4 part of the parameter org.fenbevo.ui.partId in the active window and activates it,
 * with the page of the parameter org.fenbevo.ui.pageId in front of a ModelPagePart.
 * A part not yet in the window's model is made from its part descriptor and put into the part
 * stack of the parameter org.fenbevo.ui.stackId when the window has that stack, else where the
 * part service places it.
 */
public class ShowModelPartHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        String partId = event.getParameter(E4Utils.PARAMETER_PART_ID);
        if (partId == null)
            throw new ExecutionException("No part id"); //$NON-NLS-1$
        String stackId = event.getParameter(E4Utils.PARAMETER_STACK_ID);

        EPartService partService = window.getService(EPartService.class);
        MPart part = E4Utils.findPart(window, partId);
        if (part == null) {
            part = partService.createPart(partId);
            if (part == null)
                throw new ExecutionException("No part descriptor: " + partId); //$NON-NLS-1$
        }
        if (part.getParent() == null && stackId != null) {
            MPartStack stack = findStack(window, stackId);
            if (stack != null)
                stack.getChildren().add(part);
        }
        partService.showPart(part, PartState.ACTIVATE);
        ModelPagePart.showPage(part, event.getParameter(E4Utils.PARAMETER_PAGE_ID));
        return part;
    }

    /**
     * The stack of the id in the window's active perspective, else anywhere in the window.
     */
    private static MPartStack findStack(IWorkbenchWindow window, String stackId) {
        MWindow mWindow = window.getService(MWindow.class);
        EModelService modelService = window.getService(EModelService.class);
        MUIElement searchRoot = modelService.getActivePerspective(mWindow);
        if (searchRoot == null)
            searchRoot = mWindow;
        List<MPartStack> stacks = modelService.findElements(searchRoot, stackId,
                MPartStack.class);
        if (stacks.isEmpty() && searchRoot != mWindow)
            stacks = modelService.findElements(mWindow, stackId, MPartStack.class);
        return stacks.isEmpty() ? null : stacks.get(0);
    }

}
