package org.fenbevo.ui.internal.mindmap.filtering;

import net.fenbevo.verify.ui.AbstractProViewPart20141031;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

/**
 * Filter panel bound to the graphical editor that was activated last. It follows editor activation
 * and page switches within that editor, and hands the active page's viewer to its FilterViewer.
 */
public class FilterView extends AbstractProViewPart20141031 implements
        IContributedContentsView, IPartListener, IPageChangedListener,
        IFilterViewerContainer {

    private IGraphicalEditor contributingPart;

    private FilterViewer viewer;

    private IAction showAllAction;

    @Override
    public void doCreatePartControl(Composite parent) {
        // One action instance goes into both the menu and the toolbar, so updateActions enables or
        // disables both at once.
        showAllAction = new ShowAllAction();

        IActionBars bars = getViewSite().getActionBars();
        IMenuManager menuManager = bars.getMenuManager();
        menuManager.add(showAllAction);
        menuManager.add(new Separator());
        menuManager.add(new Separator("additions")); //$NON-NLS-1$

        IToolBarManager toolBarManager = bars.getToolBarManager();
        toolBarManager.add(showAllAction);
        toolBarManager.add(new Separator());
        toolBarManager.add(new Separator("additions")); //$NON-NLS-1$

        // false hides the viewer's own Show All hyperlink, because this view offers the same
        // command through showAllAction.
        viewer = new FilterViewer(false);
        viewer.setContainer(this);
        viewer.addSection(new MarkerFilterSection(2));
        viewer.addSection(new LabelFilterSection(2));
        viewer.createControl(parent);

        // The listener only reports later activations, so the editor that is already active is
        // applied by hand. A null or non-graphical active editor is ignored by partActivated.
        getSite().getPage().addPartListener(this);
        partActivated(getSite().getPage().getActiveEditor());

        bars.updateActionBars();
    }

    @Override
    public void dispose() {
        // Clearing the part first unhooks the page-changed listener from the editor before the
        // view is disposed.
        setContributingPart(null);
        getSite().getPage().removePartListener(this);
        super.dispose();
    }

    @Override
    public void doSetFocus() {
        if (viewer != null && !viewer.getControl().isDisposed())
            viewer.getControl().setFocus();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object getAdapter(Class adapter) {
        if (adapter == IContributedContentsView.class)
            return this;
        return super.getAdapter(adapter);
    }

    public IWorkbenchPart getContributingPart() {
        return this.contributingPart;
    }

    /**
     * Activating any other kind of part, including this view, keeps the last graphical editor as
     * the source.
     */
    public void partActivated(IWorkbenchPart part) {
        if (part instanceof IGraphicalEditor) {
            setContributingPart((IGraphicalEditor) part);
        }
    }

    /**
     * Order matters: stop listening to the old editor, switch, push the new viewer (null when part
     * is null), then listen to the new editor.
     */
    private void setContributingPart(IGraphicalEditor part) {
        if (contributingPart != null)
            contributingPart.removePageChangedListener(this);
        contributingPart = part;
        if (viewer != null)
            viewer.setContributingViewer(getContributingViewer(part));
        if (part != null)
            part.addPageChangedListener(this);
    }

    /**
     * Returns null when there is no editor or no active page; FilterViewer then shows its empty
     * page.
     */
    private IGraphicalViewer getContributingViewer(IGraphicalEditor part) {
        if (part != null) {
            IGraphicalEditorPage page = part.getActivePageInstance();
            if (page != null)
                return page.getViewer();
        }
        return null;
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    public void partClosed(IWorkbenchPart part) {
        // Closing an editor that is not the current source changes nothing.
        if (part == contributingPart) {
            setContributingPart(null);
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

    /**
     * A page switch inside the same editor changes the active viewer, so it is looked up again.
     */
    public void pageChanged(PageChangedEvent event) {
        if (viewer != null)
            viewer.setContributingViewer(getContributingViewer(contributingPart));
    }

    public void updateActions(boolean hasFilter) {
        if (showAllAction != null) {
            showAllAction.setEnabled(hasFilter);
        }
    }

    private class ShowAllAction extends Action {

        public ShowAllAction() {
            super(Messages.ShowAll_text);
            setId("org.fenbevo.ui.showAll"); //$NON-NLS-1$
            setToolTipText(Messages.ShowAll_toolTip);
            setImageDescriptor(FilterPlugin.imageFrom("showall.gif")); //$NON-NLS-1$
            setDisabledImageDescriptor(FilterPlugin
                    .imageDisabled("showall.gif")); //$NON-NLS-1$
        }

        @Override
        public void run() {
            if (viewer != null)
                viewer.handleShowAll();
        }

    }

}
