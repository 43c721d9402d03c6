/*
 * Command handler that clears task information from every mind-map topic in the current structured
 * selection and ignores selected objects that are not topics.
 */
package org.fenbevo.ui.gantt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.util.MindMapUtils;

public class ClearTaskInfoHandler extends AbstractHandler {

    public ClearTaskInfoHandler() {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands
     * .ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // A selection that is not structured, or is empty, passes through with no effect.
        if (selection != null && selection instanceof IStructuredSelection
                && !selection.isEmpty()) {
            List<ITopic> topics = new ArrayList<ITopic>();
            Object[] objs = ((IStructuredSelection) selection).toArray();
            if (objs != null) {
                for (Object obj : objs) {
                    if (obj instanceof ITopic) {
                        topics.add((ITopic) obj);
                    }
                }
            }
            // The clear runs on the command stack of the first topic's workbook, so all collected
            // topics are handled through that one stack; if no topics were collected, nothing
            // happens.
            if (topics.size() != 0) {
                TaskInfoUtils.clearTaskInfos(topics,
                        MindMapUtils.getCommandStack(
                                (topics.get(0)).getOwnedWorkbook()));
            }
        }
        // Returns null in every case, since the command produces no result value.
        return null;
    }

}
