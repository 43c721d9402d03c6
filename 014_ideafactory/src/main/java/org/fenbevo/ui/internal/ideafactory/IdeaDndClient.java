/*
 * Accepts ideas dropped onto a mind map. It decodes the idea transfer and turns each dropped idea
 * element into a new topic titled with the idea's text. It also queues a delete of the original
 * idea, so the drop moves the idea out of its list. toViewerElements fills the map from created
 * topics to their source ideas, and makeDNDCommands reads it. A topic therefore finds its idea
 * only if this client created it first.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;

public class IdeaDndClient extends MindMapDNDClientBase {

    private final IdeaTransfer transfer = IdeaTransfer.getInstance();
    private final Map<ITopic, ITopicExtensionElement> exElements = new HashMap<ITopic, ITopicExtensionElement>();

    @Override
    public Transfer getTransfer() {
        return transfer;
    }

    @Override
    public Object getData(Transfer aTransfer, TransferData data) {
        // Decodes only data offered for this client's own transfer instance; any other transfer
        // yields null.
        if (aTransfer == transfer)
            return transfer.nativeToJava(data);
        return null;
    }

    @Override
    public Object toTransferData(Object[] objects, IViewer targetViewer) {

        return null;
    }

    @Override
    protected Object[] toViewerElements(Object data, Request request,
            IWorkbook workbook, ITopic parent, boolean isTree) {
        // Expects an Object[] whose entries are idea arrays; other entries are skipped, and a
        // non-array payload or a missing workbook returns null.
        if (data instanceof Object[] && workbook != null) {
            List<ITopic> rets = new ArrayList<ITopic>();
            for (Object obj : (Object[]) data) {
                if (obj instanceof ITopicExtensionElement[]) {
                    for (ITopicExtensionElement idea : (ITopicExtensionElement[]) obj) {
                        ITopic newTopic = workbook.createTopic();
                        newTopic.setTitleText(idea.getTextContent());
                        exElements.put(newTopic, idea);
                        rets.add(newTopic);
                    }
                }
            }
            return rets.toArray();
        }

        return null;
    }

    @Override
    protected void makeDNDCommands(Request request, IWorkbook workbook,
            ITopic parent, Object[] viewerElements, List<Command> commands,
            boolean fromNative) {
        // Without a target viewer that adapts to a sheet there is no root topic to delete from, so
        // no commands at all are added, the base class's included.
        if (request.getTargetViewer() == null)
            return;

        ISheet sheet = (ISheet) request.getTargetViewer().getAdapter(
                ISheet.class);
        if (sheet == null)
            return;

        // Delete commands go into the list before the base class adds its own; elements not
        // created by toViewerElements have no map entry and are passed over.
        for (Object element : viewerElements) {
            if (element != null) {
                ITopicExtensionElement idea = exElements.get(element);
                if (idea != null) {
                    commands.add(new DeleteIdeaCommand(sheet.getRootTopic(), idea));
                }
            }
        }
        
        super.makeDNDCommands(request, workbook, parent, viewerElements, commands,
                fromNative);
    }

}
