/*
 * The menu is built when the service is activated and disposed when it is deactivated. In between,
 * it is emptied and refilled by fillMenu before every showing, so it always lists the actions the
 * viewer's registry holds at that moment and the timer's current state. handleMouseUp only places
 * and shows the menu.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.brainstorm.Activator;
import org.fenbevo.ui.brainstorm.actions.AlignmentMenu;
import org.fenbevo.ui.commands.CommandMessages;

/**
 * The context menu of the brainstorm viewer, shown when the right button is released: the
 * viewer's editing actions, the alignment menu, the background colour popup and the timer's
 * show/hide.
 */
public class ContextMenuService extends GraphicalViewerService {

    /**
     * Each inner array is one section, in menu order; fillMenu puts a separator after each, and
     * leaves out any id with no action in the registry.
     */
    private static final String[][] GROUPS = {
            { MindMapActionFactory.EDIT_TITLE.getId(), MindMapActionFactory.EDIT_LABEL.getId(),
                    MindMapActionFactory.EDIT_NOTES.getId() },
            { ActionFactory.CUT.getId(), ActionFactory.COPY.getId(),
                    ActionFactory.DELETE.getId() },
            { MindMapActionFactory.COLLAPSE.getId(), MindMapActionFactory.EXTEND.getId(),
                    MindMapActionFactory.COLLAPSE_ALL.getId(),
                    MindMapActionFactory.EXTEND_ALL.getId() },
            { MindMapActionFactory.DRILL_DOWN.getId(), MindMapActionFactory.ACTUAL_SIZE.getId() } };

    private MenuManager menuManager = null;

    private Menu menu = null;

    public ContextMenuService(IGraphicalViewer viewer) {
        super(viewer);
    }

    @Override
    protected void activate() {
        menuManager = new MenuManager();
        // Without this, every showing would add the items again on top of the previous ones.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillMenu(manager);
            }
        });
        // The menu's parent is the viewer's control, and it is shown only through handleMouseUp.
        menu = menuManager.createContextMenu(getViewer().getControl());
    }

    @Override
    protected void deactivate() {
        // Disposing the manager also disposes the menu it created, so both fields are cleared.
        if (menuManager != null)
            menuManager.dispose();
        menuManager = null;
        menu = null;
    }

    public Menu getMenu() {
        return menu;
    }

    private void fillMenu(IMenuManager manager) {
        IActionRegistry registry = getViewer().getAdapter(IActionRegistry.class);
        for (String[] group : GROUPS) {
            for (String id : group) {
                IAction action = registry.getAction(id);
                if (action != null)
                    manager.add(action);
            }
            manager.add(new Separator());
        }
        manager.add(new AlignmentMenu(getViewer()));
        manager.add(new Action(CommandMessages.Command_ModifySheetBackgroundColor) {
            public void run() {
                new BackgroundPopup(getViewer()).open();
            }
        });
        manager.add(new Separator());
        // The timer entry appears only when a TimerService is installed on the viewer.
        final TimerService timer = (TimerService) getViewer().getService(TimerService.class);
        if (timer != null) {
            // Read when the menu is filled: the entry offers Hide while the timer shows, and
            // switches the timer to the opposite state.
            final boolean visible = timer.isTimerVisible();
            Action timerAction = new Action(visible ? BrainstormMessages.TimerAction_HideText
                    : BrainstormMessages.TimerAction_ShowText) {
                public void run() {
                    timer.setTimerVisible(!visible);
                }
            };
            timerAction.setImageDescriptor(Activator.getImageDescriptor(Activator.TIMER));
            timerAction.setDisabledImageDescriptor(
                    Activator.getImageDescriptor(Activator.TIMER_D));
            manager.add(timerAction);
        }
    }

    /**
     * Shows the menu at the mouse.
     */
    public boolean handleMouseUp(MouseEvent me) {
        // False before activation, after deactivation, or once the menu is disposed.
        if (menu == null || menu.isDisposed())
            return false;
        // Menu.setLocation takes display coordinates, so the display's cursor position is used.
        menu.setLocation(menu.getDisplay().getCursorLocation());
        menu.setVisible(true);
        return true;
    }

}
