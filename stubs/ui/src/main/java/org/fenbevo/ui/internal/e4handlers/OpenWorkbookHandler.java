// Host stand-in: the host's handler of org.fenbevo.ui.command.openWorkbook.
package org.fenbevo.ui.internal.e4handlers;

import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Opens the workbook of the parameter org.fenbevo.ui.command.openWorkbook.uri in the mind-map
 * editor, through the workbook ref that the ref factory makes for the URI.
 */
public class OpenWorkbookHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        URI uri = URI.create(event.getParameter("org.fenbevo.ui.command.openWorkbook.uri")); //$NON-NLS-1$
        IWorkbookRef workbookRef = MindMapUIPlugin.getDefault().getWorkbookRefFactory()
                .createWorkbookRef(uri, null);
        if (workbookRef == null)
            throw new ExecutionException("No workbook at " + uri); //$NON-NLS-1$
        try {
            window.getActivePage().openEditor(
                    MindMapUI.getEditorInputFactory().createEditorInput(workbookRef),
                    WorkbookFiles.EDITOR_ID);
        } catch (PartInitException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
        return null;
    }

}
