/*
 * Drives a TaskInfoViewer from workbench selections and returns the viewer's task changes to the
 * source editor. The part follows one target editor at a time through that editor's selection
 * provider, and switches editors on part activation and close. When no editor is active, it
 * follows page selections from the gantt part instead. Each incoming selection is reduced to its
 * last topic, and the viewer is updated only when that topic differs, taking the editor's command
 * stack or else the topic's workbook stack. Two flags stop viewer-to-editor and editor-to-viewer
 * updates from echoing back.
 */
package org.fenbevo.ui.internal.taskinfo.e4.model;

import net.fenbevo.verify.ui.internal.e4models.AbstractProViewModelPart;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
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
import org.fenbevo.ui.internal.taskinfo.TaskInfoViewer;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * Shows task info for the last topic selected in the target editor. When no editor is active, the
 * selection comes from the part with id "org.fenbevo.ui.dialogPart.gantt". Task changes made in the
 * viewer are pushed back as editor selection.
 */
public class TaskInfoPart extends AbstractProViewModelPart implements IPartListener,
        IContributedContentsView, ISelectionChangedListener, ISelectionListener {

    /**
     * Created in doCreateProPartControl and set to null by dispose; refreshViewer ignores
     * selections while it is null.
     */
    private TaskInfoViewer viewer = null;
    private IEditorPart targetEditor;
    /**
     * True while the part itself sets the viewer's task, so the task-changed listener does not
     * push that task back into the editor.
     */
    private boolean changingViewerInput = false;
    /**
     * True while the part sets the editor's selection, so the resulting selection event is not fed
     * back into the viewer.
     */
    private boolean changingEditorSelection = false;
    IWorkbenchWindow workbenchWindow = null;
    
    /**
     * Topic currently shown, compared by identity in refreshViewer; null when the selection holds
     * no topic.
     */
    private ITopic topic;
    
    
    
    @Override
    protected void init() {
        super.init();
        // The window is looked up once and reused for every later page access.
        if(workbenchWindow==null) {
            workbenchWindow = (IWorkbenchWindow) getAdapter(IWorkbenchWindow.class);
        }
    }

    protected void doCreateProPartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        if(viewer==null) {
            viewer = new TaskInfoViewer();
        }
        // User edits in the viewer become the editor's selection; changes made by
        // setTaskInputToViewer are skipped through changingViewerInput.
        viewer.addTaskChangedListener(new Runnable() {
            public void run() {
                if (changingViewerInput)
                    return;
                setTaskSelectionToEditor(viewer.getTask());
            }
        });

        viewer.createControl(composite);
        
        // The editor is set first, which also shows its current selection; setInitialInputFromView
        // then does nothing whenever an editor is active.
        IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
        setTargetEditor(activeEditor);
        //查找视图触发的入口
        setInitialInputFromView();
        
        // Page listeners are added only after the viewer exists and are removed again in dispose.
        workbenchWindow.getActivePage().addPartListener(this);
        workbenchWindow.getActivePage().addSelectionListener(this);
    }
    
    private void setInitialInputFromView() {
        IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
        if(activeEditor!=null) {
            return;
        }
        IWorkbenchWindow  window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        MPart part = E4Utils.findPart(window, "org.fenbevo.ui.dialogPart.gantt");
        if(part!=null) {
            Object obj = part.getObject();
            if(obj instanceof IAdaptable) {
                // The gantt part's selection provider is obtained through IAdaptable, and its
                // current selection seeds the viewer.
                ISelectionProvider provider = (ISelectionProvider) ((IAdaptable)obj).getAdapter(ISelectionProvider.class);
                if(provider!=null) {
                    refreshViewer(provider.getSelection());
                }
            }
        }
    }

    private void refreshViewer(ISelection selection) {
        if (viewer != null) {
            ITopic topic = findLastTopic(selection);
            // Selecting the same topic again returns here, so the command stack and viewer input
            // are not reset.
            if (topic == this.topic)
                return;
            this.topic = topic;
            viewer.setCommandStack(findCommandStack(topic));
            setTaskInputToViewer(topic);
        }
    }

    /**
     * The target editor's command stack wins; the workbook stack is used only when the editor
     * provides none and a topic is known, so the result may be null.
     */
    private ICommandStack findCommandStack(ITopic topic) {
        ICommandStack cs = findCommandStack(targetEditor);
        if (cs == null && topic != null) {
            cs = MindMapUtils.getCommandStack(topic.getOwnedWorkbook());
        }
        return cs;
    }

    private void setTaskInputToViewer(ITopic task) {
        changingViewerInput = true;
        viewer.setTask(task);
        changingViewerInput = false;
    }

    private void setTaskSelectionToEditor(ITopic task) {
        if (targetEditor != null) {
            ISelectionProvider selectionProvider = targetEditor.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null) {
                changingEditorSelection = true;
                selectionProvider.setSelection(new StructuredSelection(task));
                changingEditorSelection = false;
            }
        }
    }

    /**
     * Scans from the end: the last ITopic wins, otherwise the parent of the last ITopicComponent
     * is used. For [topicA, componentB] it returns topicA; for [componentB, componentC] it returns
     * componentC's parent.
     */
    private ITopic findLastTopic(ISelection selection) {
        // Empty or non-structured selections yield no topic.
        if (selection == null || selection.isEmpty()
                || !(selection instanceof IStructuredSelection))
            return null;

        ITopicComponent topicComponent = null;
        Object[] objs = ((IStructuredSelection) selection).toArray();
        if (objs == null)
            return null;
        for (int i = objs.length - 1; i >= 0; i--) {
            Object o = objs[i];
            if (o instanceof ITopic) {
                return (ITopic) o;
            } else if (o instanceof ITopicComponent && topicComponent == null) {
                topicComponent = (ITopicComponent) o;
            }
        }
        if (topicComponent != null)
            return topicComponent.getParent();
        return null;
    }

    private ICommandStack findCommandStack(IWorkbenchPart part) {
        return part == null ? null
                : (ICommandStack) part.getAdapter(ICommandStack.class);
    }

    /**
     * Moves the async selection listener from the old editor's provider to the new one's, then
     * shows the new editor's selection; the same editor is a no-op. Both providers are cast to
     * DelegatedSelectionProvider.
     */
    private void setTargetEditor(IEditorPart editor) {
        if (editor == targetEditor)
            return;
        if (targetEditor != null) {
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) targetEditor
                    .getSite().getSelectionProvider();
            if (selectionProvider != null)
                selectionProvider.removeAsyncSelectionChangedListener(this);
        }
        targetEditor = editor;

        ISelection newSelection = null;
        if (editor != null) {
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) editor
                    .getSite().getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.addAsyncSelectionChangedListener(this);
                newSelection = selectionProvider.getSelection();
            }
        }
        // With no editor or no provider, an empty selection is shown, which clears the viewer's
        // topic.
        if (newSelection == null)
            newSelection = StructuredSelection.EMPTY;
        refreshViewer(newSelection);
    }

    @Override
    protected void dispose() {
        // Passing null detaches the listener from the current editor before the page listeners are
        // removed.
        setTargetEditor(null);
        workbenchWindow.getActivePage().removePartListener(this);
        workbenchWindow.getActivePage().removeSelectionListener(this);
        viewer = null;
        super.dispose();
    }

    /**
     * Page-wide selections matter only when no editor is active, and then only from the gantt
     * part; editor selections arrive through the async listener.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
        if(activeEditor!=null) {
            return;
        }

        if (part.getSite().getId().equals("org.fenbevo.ui.dialogPart.gantt")) {
            refreshViewer(selection);
        }
    }
    
    /**
     * Ignores events caused by setTaskSelectionToEditor so a viewer change does not loop back into
     * the viewer.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        if (changingEditorSelection)
            return;

        refreshViewer(event.getSelection());
    }

    /**
     * May be null when no editor is targeted.
     */
    public IWorkbenchPart getContributingPart() {
        return targetEditor;
    }

    public void partActivated(IWorkbenchPart part) {
        // Activation of a part that is not an editor leaves the target unchanged.
        if (!(part instanceof IEditorPart))
             return;

        setTargetEditor((IEditorPart) part);
    }

    public void partBroughtToTop(IWorkbenchPart part) {
        //has done in activated method; so, do nothing;
    }

    public void partClosed(IWorkbenchPart part) {
        // Only closing the target editor clears it; deactivation keeps the last editor as the
        // target.
        if (part == targetEditor) {
            setTargetEditor(null);
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
        //has done in closed method; so, do nothing;
    }

    public void partOpened(IWorkbenchPart part) {
        // do nothing;
    }

    @Override
    protected String getFeatureKey() {
        return "TaskInfoView";
    }

    @Override
    protected int getRequiredFeatures() {
        return 3;
    }

    @Override
    protected String getUserDataKey() {
        return "TaskInfo";
    }

}
