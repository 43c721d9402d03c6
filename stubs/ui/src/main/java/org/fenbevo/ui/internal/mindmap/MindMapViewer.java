// Host stand-in: the host's viewer of a mind map (IMindMap), outside the editor's pages too.
package org.fenbevo.ui.internal.mindmap;

import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.ISelectionSupport;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.GraphicalRootPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.internal.editor.EditorContributions;
import org.fenbevo.ui.internal.editor.MindMapPartFactory;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * Shows the tree of its input's central topic; its contents follow the zoom. What the drag-and-drop
 * clients of the plug-ins (EditorContributions) bring is dropped onto the topic under the mouse,
 * or onto the central topic, as a "drop" request.
 */
public class MindMapViewer extends org.fenbevo.ui.internal.editor.MindMapViewer {

    public MindMapViewer() {
        setPartFactory(new MindMapPartFactory());
        setRootPart(new GraphicalRootPart() {
            protected LayeredPane createLayeredPane() {
                return new ScalableLayeredPane();
            }
        });
    }

    /**
     * Lets every part below the contents be selected; subclasses narrow it.
     */
    protected class MindMapSelectionSupport implements ISelectionSupport {

        protected MindMapSelectionSupport() {
        }

        public boolean isSelectable(IPart part) {
            return true;
        }

    }

    @Override
    protected ISelectionSupport createSelectionSupport() {
        return new MindMapSelectionSupport();
    }

    public IMindMap getMindMap() {
        Object input = getInput();
        return input instanceof IMindMap ? (IMindMap) input : null;
    }

    @Override
    public ISheet getSheet() {
        IMindMap mindMap = getMindMap();
        return mindMap == null ? super.getSheet() : mindMap.getSheet();
    }

    /**
     * ISheet: the sheet of the input.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == ISheet.class && getSheet() != null)
            return adapter.cast(getSheet());
        return super.getAdapter(adapter);
    }

    public ITopic getCentralTopic() {
        IMindMap mindMap = getMindMap();
        return mindMap == null ? null : mindMap.getCentralTopic();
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
                    .setViewer(this).setPrimaryTarget(target)
                    .setParameter(MindMapDNDClientBase.PARAM_CLIENT, client)
                    .setParameter(MindMapDNDClientBase.PARAM_DATA, dropped));
            return true;
        }
        return false;
    }

}
