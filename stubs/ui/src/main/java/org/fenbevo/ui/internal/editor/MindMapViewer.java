// Host stand-in: the viewer of a page of the mind-map editor, on one sheet.
package org.fenbevo.ui.internal.editor;

import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.mindmap.IMindMapViewer;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * What the drag-and-drop clients of the plug-ins (EditorContributions) bring is dropped onto the
 * topic under the mouse, or onto the central topic, as a "drop" request.
 */
public class MindMapViewer extends GraphicalViewer implements IMindMapViewer {

    public ISheet getSheet() {
        return (ISheet) getInput();
    }

    /**
     * IWorkbook: the workbook of the sheet.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IWorkbook.class && getSheet() != null)
            return adapter.cast(getSheet().getOwnedWorkbook());
        return super.getAdapter(adapter);
    }

    @Override
    protected void hookControl(final Control control) {
        super.hookControl(control);
        Transfer[] transfers = EditorContributions.getDndClients().stream()
                .map(MindMapDNDClientBase::getTransfer).toArray(Transfer[]::new);
        if (transfers.length == 0)
            return;
        DropTarget dropTarget = new DropTarget(control, DND.DROP_MOVE | DND.DROP_COPY);
        dropTarget.setTransfer(transfers);
        dropTarget.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                Point location = control.toControl(event.x, event.y);
                if (!handleDrop(event.currentDataType, location.x, location.y))
                    event.detail = DND.DROP_NONE;
            }
        });
    }

    /**
     * Drops the data of the first client whose transfer supports it at the point of the canvas.
     *
     * @return whether a client took the data
     */
    public boolean handleDrop(TransferData data, int x, int y) {
        for (MindMapDNDClientBase client : EditorContributions.getDndClients()) {
            Transfer transfer = client.getTransfer();
            Object dropped = transfer != null && transfer.isSupportedType(data)
                    ? client.getData(transfer, data) : null;
            if (dropped == null)
                continue;
            IPart target = findPart(x, y);
            if (!(target instanceof ITopicPart))
                target = getRootPart().getContents();
            getEditDomain().handleRequest(new Request("drop").setDomain(getEditDomain()) //$NON-NLS-1$
                    .setViewer(this).setPrimaryTarget(target).setTargets(List.of(target))
                    .setParameter(MindMapDNDClientBase.PARAM_CLIENT, client)
                    .setParameter(MindMapDNDClientBase.PARAM_DATA, dropped));
            return true;
        }
        return false;
    }

}
