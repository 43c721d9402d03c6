// Host stand-in: the program's menu bar. The plug-ins' own contributions attach to its groups.
package org.fenbevo.ui.internal.app;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    private Action newAction;

    private Action openAction;

    private IWorkbenchAction saveAction;

    private IWorkbenchAction saveAsAction;

    private IWorkbenchAction exportAction;

    private IWorkbenchAction quitAction;

    private IWorkbenchAction undoAction;

    private IWorkbenchAction redoAction;

    private IWorkbenchAction openPerspectiveAction;

    private IWorkbenchAction preferencesAction;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    @Override
    protected void makeActions(final IWorkbenchWindow window) {
        newAction = new Action("&New") { //$NON-NLS-1$
            public void run() {
                WorkbookFiles.open(window, null);
            }
        };
        openAction = new Action("&Open...") { //$NON-NLS-1$
            public void run() {
                FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
                dialog.setFilterExtensions(new String[] { "*" + WorkbookFiles.EXTENSION }); //$NON-NLS-1$
                String path = dialog.open();
                if (path != null)
                    WorkbookFiles.open(window, path);
            }
        };
        saveAction = ActionFactory.SAVE.create(window);
        saveAsAction = ActionFactory.SAVE_AS.create(window);
        exportAction = ActionFactory.EXPORT.create(window);
        quitAction = ActionFactory.QUIT.create(window);
        undoAction = ActionFactory.UNDO.create(window);
        redoAction = ActionFactory.REDO.create(window);
        register(saveAction);
        register(saveAsAction);
        register(exportAction);
        register(quitAction);
        register(undoAction);
        register(redoAction);
        openPerspectiveAction = ActionFactory.OPEN_PERSPECTIVE_DIALOG.create(window);
        preferencesAction = ActionFactory.PREFERENCES.create(window);
        register(openPerspectiveAction);
        register(preferencesAction);
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        MenuManager fileMenu = new MenuManager("&File", //$NON-NLS-1$
                IWorkbenchActionConstants.M_FILE);
        fileMenu.add(newAction);
        fileMenu.add(openAction);
        fileMenu.add(new Separator());
        fileMenu.add(saveAction);
        fileMenu.add(saveAsAction);
        fileMenu.add(new Separator());
        fileMenu.add(exportAction);
        fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        fileMenu.add(new Separator());
        fileMenu.add(quitAction);
        menuBar.add(fileMenu);

        MenuManager editMenu = new MenuManager("&Edit", //$NON-NLS-1$
                IWorkbenchActionConstants.M_EDIT);
        editMenu.add(undoAction);
        editMenu.add(redoAction);
        editMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(editMenu);

        menuBar.add(createMenu("&View", "view")); //$NON-NLS-1$ //$NON-NLS-2$
        menuBar.add(createMenu("&Insert", "insert")); //$NON-NLS-1$ //$NON-NLS-2$
        menuBar.add(createMenu("&Modify", "modify")); //$NON-NLS-1$ //$NON-NLS-2$
        menuBar.add(createMenu("&Tools", "tools")); //$NON-NLS-1$ //$NON-NLS-2$
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        MenuManager windowMenu = createMenu("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
        windowMenu.add(openPerspectiveAction);
        windowMenu.add(preferencesAction);
        menuBar.add(windowMenu);
        menuBar.add(createMenu("&Help", IWorkbenchActionConstants.M_HELP)); //$NON-NLS-1$
    }

    private static MenuManager createMenu(String label, String id) {
        MenuManager menu = new MenuManager(label, id);
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        return menu;
    }

}
