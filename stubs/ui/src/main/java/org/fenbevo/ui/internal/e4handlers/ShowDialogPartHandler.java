// Host stand-in: the host's handler of org.fenbevo.ui.command.showDialogPart.
package org.fenbevo.ui.internal.e4handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.e4models.ModelPagePart;
import org.fenbevo.ui.internal.utils.E4Utils;

/**
 * Shows the e4 part of the parameter org.fenbevo.ui.partId in a window of its own, over the active
 * workbench window, and activates it, with the page of the parameter org.fenbevo.ui.pageId in front
 * of a ModelPagePart. A part not yet in the window's model is made from its part
 * descriptor, in a new child window of the part's label.
 */
public class ShowDialogPartHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        String partId = event.getParameter(E4Utils.PARAMETER_PART_ID);
        if (partId == null)
            throw new ExecutionException("No part id"); //$NON-NLS-1$

        EPartService partService = window.getService(EPartService.class);
        MPart part = E4Utils.findPart(window, partId);
        if (part == null) {
            part = partService.createPart(partId);
            if (part == null)
                throw new ExecutionException("No part descriptor: " + partId); //$NON-NLS-1$
            EModelService modelService = window.getService(EModelService.class);
            MWindow dialog = modelService.createModelElement(MWindow.class);
            dialog.setLabel(part.getLabel());
            dialog.setX(window.getShell().getBounds().x + 60);
            dialog.setY(window.getShell().getBounds().y + 60);
            dialog.setWidth(760);
            dialog.setHeight(460);
            dialog.getChildren().add(part);
            dialog.setSelectedElement(part);
            window.getService(MWindow.class).getWindows().add(dialog);
        }
        partService.showPart(part, PartState.ACTIVATE);
        ModelPagePart.showPage(part, event.getParameter(E4Utils.PARAMETER_PAGE_ID));
        return part;
    }

}
