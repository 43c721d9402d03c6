package org.fenbevo.ui.internal.presentation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * Walks a presentation page's map topic by topic: to the next sibling or into the first
 * subtopic, selecting and revealing each topic it reaches and keeping the topics in its history.
 * Day mode starts the history at the central topic of the map it is given.
 */
public class NavigationHistoryService extends GraphicalViewerService {

    /**
     * Navigates the current page of a presentation window (action ids ...action.navSibling and
     * ...action.navChild).
     */
    public static class NavigateAction extends Action {

        private final AbstractPresentationWindows window;

        private final boolean child;

        public NavigateAction(AbstractPresentationWindows window, boolean child) {
            this.window = window;
            this.child = child;
            setId(child ? "org.fenbevo.ui.presentation.action.navChild" //$NON-NLS-1$
                    : "org.fenbevo.ui.presentation.action.navSibling"); //$NON-NLS-1$
            setToolTipText(child ? PresentationMessages.GoInto_toolTip
                    : PresentationMessages.GoNext_toolTip);
        }

        @Override
        public void run() {
            IPresentationPage page = window.getCurrentPage();
            NavigationHistoryService service = page == null ? null
                    : (NavigationHistoryService) page.getViewer()
                            .getService(NavigationHistoryService.class);
            if (service != null)
                service.navigate(child);
        }

    }

    private final List<ITopic> history = new ArrayList<ITopic>();

    public NavigationHistoryService(IGraphicalViewer viewer) {
        super(viewer);
    }

    /**
     * From the last topic of the history, else the selected topic, else the central topic: into
     * its first subtopic, or to its next sibling. Where there is none, nothing changes.
     */
    public void navigate(boolean intoChild) {
        ITopic current = history.isEmpty() ? getSelectedTopic() : history.get(history.size() - 1);
        if (current == null) {
            IMindMap mindMap = getViewer() instanceof MindMapViewer
                    ? ((MindMapViewer) getViewer()).getMindMap() : null;
            current = mindMap == null ? null : mindMap.getCentralTopic();
        }
        if (current == null)
            return;
        ITopic target = null;
        if (intoChild) {
            List<ITopic> children = current.getChildren(ITopic.ATTACHED);
            target = children.isEmpty() ? null : children.get(0);
        } else if (current.getParent() != null) {
            List<ITopic> siblings = current.getParent().getChildren(ITopic.ATTACHED);
            int index = siblings.indexOf(current);
            target = index >= 0 && index < siblings.size() - 1 ? siblings.get(index + 1) : null;
        }
        if (target == null)
            return;
        history.add(target);
        getViewer().setSelection(new StructuredSelection(target), true);
    }

    private ITopic getSelectedTopic() {
        ISelection selection = getViewer().getSelection();
        Object o = selection instanceof IStructuredSelection
                ? ((IStructuredSelection) selection).getFirstElement() : null;
        return o instanceof ITopic ? (ITopic) o : null;
    }

    public void turnOnDayMode(IMindMap mindMap) {
        history.clear();
        if (mindMap != null && mindMap.getCentralTopic() != null)
            history.add(mindMap.getCentralTopic());
    }

    public void turnOffDayMode() {
        history.clear();
    }

}
