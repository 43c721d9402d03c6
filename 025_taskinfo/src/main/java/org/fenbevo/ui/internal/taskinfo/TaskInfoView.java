/*
 * Shows and edits the task info of one topic, picked as the last topic in the active editor's
 * selection, or in the Gantt dialog part's selection when no editor is active. setTargetEditor
 * moves the selection listener and the global action bars from one editor to the next, and then
 * calls refreshViewer. Selection flows both ways: the editor selection sets the viewer's task, and
 * a task change in the viewer sets the editor selection. The changingViewerInput and
 * changingEditorSelection flags stop each direction from echoing back into the other. Page
 * listeners are added in doCreatePartControl and removed in dispose.
 */
package org.fenbevo.ui.internal.taskinfo;

import net.fenbevo.verify.ui.AbstractProViewPart20141031;
import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IContributedContentsView;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicComponent;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGlobalActionHandlerService;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.util.MindMapUtils;

public class TaskInfoView extends AbstractProViewPart20141031 implements
        IPartListener, IContributedContentsView,
        ISelectionChangedListener, ISelectionListener {

    /**
     * Set to null in dispose, so refreshViewer and doSetFocus check it before use.
     */
    private TaskInfoViewer viewer;

    /**
     * The editor whose selection provider this view is listening to, and whose command stack is
     * tried first.
     */
    private IEditorPart targetEditor;

    /**
     * The editor's global action handler service, which holds this view's action bars while that
     * editor is the target.
     */
    private IGlobalActionHandlerService targetActionService;

    /**
     * True only while setTaskInputToViewer runs, so the viewer's task-changed callback does not
     * push the task back to the editor.
     */
    private boolean changingViewerInput = false;

    /**
     * True only while setTaskSelectionToEditor runs, so the editor's resulting selection event
     * does not refresh the viewer.
     */
    private boolean changingEditorSelection = false;

    /**
     * The topic last given to the viewer. refreshViewer compares it by reference to skip updates
     * when the topic has not changed.
     */
    private ITopic topic;

    public TaskInfoView() {
    }

    @Override
    protected int getRequiredFeatures() {
        // getFeatureKey below supplies the key that this count is paired with in the superclass.
        return 3;
    }

    protected String getFeatureKey() {
        return "TaskInfoView"; //$NON-NLS-1$
    }

    @Override
    protected void doCreatePartControl(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        parent.setLayout(layout);
        IEditorPart editor = getSite().getPage().getActiveEditor();
        this.viewer = new TaskInfoViewer();
        // The listener is registered before createControl, so that task edits made through the
        // control reach the editor.
        this.viewer.addTaskChangedListener(new Runnable() {
            public void run() {
                if (changingViewerInput)
                    return;
                setTaskSelectionToEditor(viewer.getTask());
            }
        });
        this.viewer.createControl(parent);

        // When there is no active editor, targetEditor is still null and this call returns at
        // once. setInitialInputFromView then takes the input from the Gantt part instead.
        setTargetEditor(editor);
        setInitialInputFromView();
        getSite().getPage().addPartListener(this);
        getSite().getPage().addSelectionListener(this);
    }

    /**
     * Runs only when no editor is active. It reads the current selection of the Gantt dialog part,
     * if that part exists and adapts to an ISelectionProvider.
     */
    private void setInitialInputFromView() {
        IEditorPart editor = getSite().getPage().getActiveEditor();
        if (editor != null)
            return;
        IWorkbenchWindow activeIWorkbenchWindow = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        MPart part = E4Utils.findPart(activeIWorkbenchWindow,
                "org.fenbevo.ui.dialogPart.gantt"); //$NON-NLS-1$
        if (part == null)
            return;
        Object objs = part.getObject();
        if (objs instanceof IAdaptable) {
            Object obj = ((IAdaptable) objs).getAdapter(ISelectionProvider.class);
            if (obj instanceof ISelectionProvider) {
                ISelectionProvider provider = (ISelectionProvider) obj;
                ISelection selection = provider.getSelection();
                refreshViewer(selection);
            }
        }
    }

    @Override
    public void dispose() {
        // Called first, so the old editor's selection listener and action bars are removed while
        // the site is still available.
        setTargetEditor(null);
        getSite().getPage().removePartListener(this);
        getSite().getPage().removeSelectionListener(this);
        this.viewer = null;
        super.dispose();
    }

    @Override
    public void doSetFocus() {
        if (viewer != null) {
            viewer.setFocus();
        }
    }

    @Override
    public Object getAdapter(Class adapter) {
        if (adapter == IContributedContentsView.class) {
            return this;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Only editor activations change the target. Activating other views keeps the current editor.
     */
    public void partActivated(IWorkbenchPart part) {
        if (!(part instanceof IEditorPart))
            return;
        setTargetEditor((IEditorPart) part);
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    /**
     * The view stays alive, but closing the target editor clears it, which also empties the
     * viewer.
     */
    public void partClosed(IWorkbenchPart part) {
        if (part == targetEditor) {
            setTargetEditor(null);
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
        // Records a usage event only when the part being opened is this view itself.
        if (part == this)
            VerifyUI20141031.getUsageDataCollector().trackView("TaskInfo"); //$NON-NLS-1$
    }

    /**
     * The order matters: the old editor is detached, the field is swapped, the new provider is
     * hooked and its selection read, and action bars are added only after the viewer is refreshed.
     * A null editor or a missing provider falls back to StructuredSelection.EMPTY, which gives a
     * null topic.
     */
    private void setTargetEditor(IEditorPart editor) {
        if (editor == targetEditor)
            return;
        if (this.targetActionService != null) {
            this.targetActionService.removeActionBars(getViewSite()
                    .getActionBars());
        }
        if (this.targetEditor != null) {
            ISelectionProvider selectionProvider = this.targetEditor.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.removeSelectionChangedListener(this);
            }
        }
        this.targetEditor = editor;
        this.targetActionService = editor == null ? null
                : (IGlobalActionHandlerService) editor
                        .getAdapter(IGlobalActionHandlerService.class);
        ISelection selection = null;
        if (editor != null) {
            ISelectionProvider selectionProvider = editor.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.addSelectionChangedListener(this);
                selection = selectionProvider.getSelection();
            }
        }
        if (selection == null)
            selection = StructuredSelection.EMPTY;
        refreshViewer(selection);
        if (this.targetActionService != null) {
            this.targetActionService.addActionBars(getViewSite()
                    .getActionBars());
        }
    }

    /**
     * Scans from the end, and any ITopic wins at once. Otherwise the parent of the last
     * ITopicComponent is used. Example: [topicA, compB] gives topicA; [compX, compY] gives compY's
     * parent. Empty and non-structured selections give null.
     */
    private ITopic findLastTopic(ISelection selection) {
        if (selection == null || selection.isEmpty()
                || !(selection instanceof IStructuredSelection))
            return null;

        ITopicComponent lastTopicComponent = null;
        Object[] objs = ((IStructuredSelection) selection).toArray();
        if (objs == null)
            return null;

        for (int i = objs.length - 1; i >= 0; i--) {
            Object obj = objs[i];
            if (obj instanceof ITopic) {
                return (ITopic) obj;
            } else if (obj instanceof ITopicComponent
                    && lastTopicComponent == null) {
                lastTopicComponent = (ITopicComponent) obj;
            }
        }
        return lastTopicComponent != null ? lastTopicComponent.getParent()
                : null;
    }

    private ICommandStack findCommandStack(IWorkbenchPart part) {
        return part == null ? null
                : (ICommandStack) part.getAdapter(ICommandStack.class);
    }

    public IWorkbenchPart getContributingPart() {
        return this.targetEditor;
    }

    private void refreshViewer(ISelection selection) {
        if (this.viewer == null)
            return;

        ITopic lt = findLastTopic(selection);
        if (lt != this.topic) {
            this.topic = lt;
            setTaskInputToViewer(lt);
            // The command stack is only recomputed when the topic changes, because it sits inside
            // the same identity check.
            this.viewer.setCommandStack(findCommandStack(lt));
        }
    }

    /**
     * Prefers the target editor's adapted command stack, and falls back to the stack of the
     * topic's owning workbook.
     */
    private ICommandStack findCommandStack(ITopic topic) {
        ICommandStack cs = findCommandStack(this.targetEditor);
        if (cs == null && topic != null) {
            cs = MindMapUtils.getCommandStack(topic.getOwnedWorkbook());
        }
        return cs;
    }

    private void setTaskInputToViewer(ITopic task) {
        changingViewerInput = true;
        this.viewer.setTask(task);
        changingViewerInput = false;
    }

    private void setTaskSelectionToEditor(ITopic task) {
        if (this.targetEditor == null)
            return;

        ISelectionProvider selectionProvider = this.targetEditor.getSite()
                .getSelectionProvider();
        if (selectionProvider == null)
            return;

        changingEditorSelection = true;
        // A null task still produces a StructuredSelection.
        selectionProvider.setSelection(new StructuredSelection(task));
        changingEditorSelection = false;
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (changingEditorSelection)
            return;
        refreshViewer(event.getSelection());
    }

    /**
     * Workbench selections are used only when no editor is active and the source part's site id is
     * the Gantt dialog part. Otherwise editor selections come through the other selectionChanged.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        IEditorPart editor = getSite().getPage().getActiveEditor();
        if (editor != null)
            return;

        if (part.getSite().getId().equals("org.fenbevo.ui.dialogPart.gantt")) //$NON-NLS-1$
            refreshViewer(selection);
    }

}
