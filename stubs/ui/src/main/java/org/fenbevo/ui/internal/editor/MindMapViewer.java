// Host stand-in: the viewer of a page of the mind-map editor, on one sheet.
package org.fenbevo.ui.internal.editor;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.dnd.MindMapDNDClientBase;
import org.fenbevo.ui.mindmap.IMindMapViewer;
import org.fenbevo.ui.mindmap.ITopicPart;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * The keys of the commands of its actions (MindMapActionFactory) run them when it edits the map;
 * Tab moves no focus out.
 * What the drag-and-drop clients of the plug-ins (EditorContributions) bring is dropped onto the
 * topic under the mouse, or onto the central topic, as a "drop" request; image files dropped there
 * are added to it by the "add_image" request.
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
        final List<IAction> actions = MindMapActionFactory.createViewerActions(this);
        control.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                runAction(actions, event);
            }
        });
        control.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_TAB_NEXT)
                    event.doit = false;
            }
        });
        Transfer[] transfers = Stream.concat(EditorContributions.getDndClients().stream()
                .map(MindMapDNDClientBase::getTransfer), Stream.of(FileTransfer.getInstance()))
                .toArray(Transfer[]::new);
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
     * Runs the action whose command the key is bound to, in a viewer that edits the map (its
     * edit domain has a command stack).
     */
    private void runAction(List<IAction> actions, Event event) {
        if (getEditDomain() == null || getEditDomain().getCommandStack() == null)
            return;
        Binding binding = PlatformUI.getWorkbench().getService(IBindingService.class)
                .getPerfectMatch(KeySequence.getInstance(SWTKeySupport
                        .convertAcceleratorToKeyStroke(SWTKeySupport
                                .convertEventToUnmodifiedAccelerator(event))));
        for (IAction action : actions) {
            if (binding != null && binding.getParameterizedCommand() != null && action
                    .getActionDefinitionId().equals(binding.getParameterizedCommand().getId())) {
                action.run();
                event.doit = false;
            }
        }
    }

    /**
     * Drops image files, or the data of the first client whose transfer supports it, at the
     * point of the canvas.
     *
     * @return whether the files or a client's data were taken
     */
    public boolean handleDrop(TransferData data, int x, int y) {
        if (FileTransfer.getInstance().isSupportedType(data)) {
            IPart target = findPart(x, y);
            setSelection(new StructuredSelection(target instanceof ITopicPart ? target.getModel()
                    : MindMapUtils.getCentralTopic(this)));
            getEditDomain().handleRequest(new Request(MindMapSelectTool.REQ_ADD_IMAGE)
                    .setViewer(this).setParameter("paths", //$NON-NLS-1$
                            FileTransfer.getInstance().nativeToJava(data)));
            return true;
        }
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
