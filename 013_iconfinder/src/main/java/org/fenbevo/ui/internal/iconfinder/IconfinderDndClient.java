package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;

/**
 * Drop client of the map for the icons dragged out of the icon search page: they are inserted
 * under the topic they are dropped on, as the page inserts them.
 */
public class IconfinderDndClient extends MindMapDNDClientBase {

    public Transfer getTransfer() {
        return IconfinderIconTransfer.getInstance();
    }

    public Object getData(Transfer transfer, TransferData data) {
        return ((IconfinderIconTransfer) transfer).nativeToJava(data);
    }

    public Object toTransferData(Object[] viewerElements, IViewer viewer) {
        return null;
    }

    public void drop(Request request, ITopic parent) {
        IconfinderModelPage modelPage = IconfinderCore.getInstance().getModelPage();
        if (modelPage == null)
            return;
        request.getTargetViewer().setSelection(new StructuredSelection(parent));
        modelPage.insertImage(new StructuredSelection((Object[]) request
                .getParameter(PARAM_DATA)));
    }

}
