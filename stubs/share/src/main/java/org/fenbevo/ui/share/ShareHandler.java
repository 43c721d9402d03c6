// Host stand-in: the host's share command. It opens the share dialog on the map of the active
// editor page; OK hands the title, description and language channel on to the upload, which
// belongs to the sign-in service. No account is ever signed in here, so nothing is uploaded and
// the dialog stays in its uploading state until it is closed.
package org.fenbevo.ui.share;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.internal.share.Info;
import org.fenbevo.internal.share.dialogs.ShareToDialog;
import org.fenbevo.ui.mindmap.IMindMapViewer;

public class ShareHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        IGraphicalEditorPage page = editor instanceof IGraphicalEditor
                ? ((IGraphicalEditor) editor).getActivePageInstance() : null;
        if (page == null || !(page.getViewer() instanceof IMindMapViewer))
            return null;
        IMindMapViewer viewer = (IMindMapViewer) page.getViewer();
        final ShareToDialog dialog = new ShareToDialog(HandlerUtil.getActiveShell(event),
                new Info(), "Share", "Share the map", //$NON-NLS-1$ //$NON-NLS-2$
                "Once uploaded, the map can be opened at its link.", "Share", //$NON-NLS-1$ //$NON-NLS-2$
                viewer.getSheet().getRootTopic().getTitleText(), viewer);
        dialog.open(new ShareToDialog.DialogCallback() {
            public void okPressed() {
                dialog.showUploading();
            }
        });
        return null;
    }

}
