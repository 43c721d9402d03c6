/*
 * setSourceEditor must be called before open(), since createContents reads the editor's active
 * page and command stack without checks. createContents builds a BrainstormViewer over that page's
 * sheet and gives it an edit domain that shares the editor's command stack. It then fills the
 * viewer's action registry, installs the viewer services, and starts refreshing the viewer on
 * every command stack change. close() removes that listener, so the stack stops calling into the
 * viewer once the window is gone.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.keys.IBindingService;
import org.fenbevo.core.ISheet;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.command.ICommandStackListener;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.brainstorm.actions.ActualSizeAction;
import org.fenbevo.ui.brainstorm.actions.AddMarkerAction;
import org.fenbevo.ui.brainstorm.actions.CollapseAction;
import org.fenbevo.ui.brainstorm.actions.CollapseAllAction;
import org.fenbevo.ui.brainstorm.actions.CopyAction;
import org.fenbevo.ui.brainstorm.actions.CutAction;
import org.fenbevo.ui.brainstorm.actions.DeleteAction;
import org.fenbevo.ui.brainstorm.actions.DrillDownAction;
import org.fenbevo.ui.brainstorm.actions.EditTitleAction;
import org.fenbevo.ui.brainstorm.actions.EditTopicLabelAction;
import org.fenbevo.ui.brainstorm.actions.EditTopicNotesAction;
import org.fenbevo.ui.brainstorm.actions.ExtendAction;
import org.fenbevo.ui.brainstorm.actions.ExtendAllAction;
import org.fenbevo.ui.internal.TopicContextService;
import org.fenbevo.ui.mindmap.MindMap;

/**
 * The brainstorm window: the sheet of the source editor's active page in a viewer of its own,
 * on the whole screen, with the brainstorm toolbar, timer, idea factory, keys and context menu. Its edits
 * go onto the source editor's command stack.
 */
public class BrainstormWindow extends Window {

    private IGraphicalEditor sourceEditor;

    private BrainstormViewer viewer;

    /**
     * Fires for commands from the source editor and from this window alike, since both use one
     * stack; the disposal check covers events that arrive after the control is gone.
     */
    private final ICommandStackListener commandStackListener = new ICommandStackListener() {
        public void commandStackChanged(ICommandStack stack) {
            if (viewer != null && viewer.getControl() != null
                    && !viewer.getControl().isDisposed())
                viewer.refresh();
        }
    };

    public BrainstormWindow(Shell parentShell) {
        super(parentShell);
        // SHELL_TRIM gives the shell a title bar, close, minimize and maximize buttons, and a
        // resizable border.
        setShellStyle(SWT.SHELL_TRIM);
    }

    public void setSourceEditor(IGraphicalEditor sourceEditor) {
        this.sourceEditor = sourceEditor;
    }

    public IGraphicalEditor getSourceEditor() {
        return sourceEditor;
    }

    public BrainstormViewer getViewer() {
        return viewer;
    }

    /**
     * An open window comes to the front.
     */
    @Override
    public int open() {
        // A second open() reuses the live shell and returns at once, so no second viewer is built.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setActive();
            return OK;
        }
        return super.open();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(BrainstormMessages.ShowBrianstormAction_Name);
    }

    /**
     * The window takes the whole screen but the task bars.
     */
    @Override
    protected Point getInitialSize() {
        Rectangle area = getShell().getDisplay().getPrimaryMonitor().getClientArea();
        return new Point(area.width, area.height);
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Rectangle area = getShell().getDisplay().getPrimaryMonitor().getClientArea();
        // The origin of the client area, which is not 0,0 when a task bar sits on the left or top.
        return new Point(area.x, area.y);
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // One column without margins or spacing: the viewer fills the window edge to edge, and
        // further children of this composite stack under it.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The page input must be an ISheet; otherwise the cast below fails.
        IGraphicalEditorPage page = sourceEditor.getActivePageInstance();
        viewer = new BrainstormViewer();
        BrainstormEditDomain domain = new BrainstormEditDomain();
        // Because the stack is shared, undo and redo in either place cover edits made in both.
        domain.setCommandStack(sourceEditor.getCommandStack());
        viewer.setEditDomain(domain);
        viewer.createControl(composite).setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setInput(new MindMap((ISheet) page.getInput()));
        // Keyed shell data lets other code find the viewer from the shell alone. The shell's
        // unkeyed data stays the window, as set by JFace, and IdeaFactoryWrapper relies on that.
        getShell().setData("org.fenbevo.ui.brainstorm.BrainstormViewer", viewer); //$NON-NLS-1$

        // Actions come before the services, so the registry is filled when the services are
        // installed; the listener comes last, once the viewer has its input.
        addActions();
        installServices();
        sourceEditor.getCommandStack().addCommandStackListener(commandStackListener);
        return composite;
    }

    private void addActions() {
        IAction[] actions = { new ActualSizeAction(viewer), new AddMarkerAction(viewer),
                new CollapseAction(viewer), new CollapseAllAction(viewer),
                new CopyAction(viewer), new CutAction(viewer), new DeleteAction(viewer),
                new DrillDownAction(viewer), new EditTitleAction(viewer),
                new EditTopicLabelAction(viewer), new EditTopicNotesAction(viewer),
                new ExtendAction(viewer), new ExtendAllAction(viewer) };
        // The viewer's own registry, as returned by its adapter.
        IActionRegistry registry = viewer.getAdapter(IActionRegistry.class);
        for (IAction action : actions)
            registry.addAction(action);
        for (IAction action : MindMapActionFactory.createViewerActions(viewer))
            registry.addAction(action);
        // Undo, redo and save act on the source editor directly; these actions carry only a
        // workbench id, with no text or image.
        registry.addAction(createAction(ActionFactory.UNDO, new Runnable() {
            public void run() {
                sourceEditor.getCommandStack().undo();
            }
        }));
        registry.addAction(createAction(ActionFactory.REDO, new Runnable() {
            public void run() {
                sourceEditor.getCommandStack().redo();
            }
        }));
        registry.addAction(createAction(ActionFactory.SAVE, new Runnable() {
            public void run() {
                // Saves the source editor with no progress monitor.
                sourceEditor.doSave(null);
            }
        }));
        // Hands the current selection to the new actions now, rather than at the first selection
        // change.
        viewer.updateActions();
    }

    /**
     * The window's action of the workbench action's id (its keys reach it through the
     * KeyboardListenerService).
     */
    private static IAction createAction(ActionFactory factory, final Runnable run) {
        Action action = new Action() {
            public void run() {
                run.run();
            }
        };
        action.setId(factory.getId());
        return action;
    }

    private void installServices() {
        viewer.installService(BrainstormMenuService.class,
                new BrainstormMenuService(this, viewer));
        viewer.installService(TimerService.class, new TimerService(viewer));
        viewer.installService(ContextMenuService.class, new ContextMenuService(viewer));
        viewer.installService(TopicContextService.class,
                new BrainstormTopicContextService(viewer, sourceEditor));
        // The workbench's key bindings are collected once, when the window's contents are built.
        IBindingService bindingService = PlatformUI.getWorkbench()
                .getService(IBindingService.class);
        viewer.installService(KeyboardListenerService.class, new KeyboardListenerService(
                viewer, KeyboardListenerService.collectKeyBindings(bindingService)));
    }

    @Override
    public boolean close() {
        // Guards a window closed without a source editor; removing the listener stops later
        // commands from refreshing this window's viewer.
        if (sourceEditor != null)
            sourceEditor.getCommandStack().removeCommandStackListener(commandStackListener);
        return super.close();
    }

}
