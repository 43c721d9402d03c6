/*
 * Starts inline renaming of a style found for the command. renameStyle prefers the themes view
 * when that is the active part. Otherwise it looks up a viewer stored as data on the active shell
 * under a fixed key and, depending on its type, asks it to start editing the style. Enablement is
 * held in a local flag that setBaseEnabled keeps in step with the superclass.
 */
package org.fenbevo.ui.internal.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.styleeditor.AdvancedStylesViewer2;
import org.fenbevo.ui.internal.styleeditor.AdvancedThemesViewer;
import org.fenbevo.ui.internal.views.ThemesView;
import org.fenbevo.ui.internal.views.ThemesViewer;

public class RenameStyleHandler extends AbstractHandler {

    private boolean enable = true;

    public Object execute(ExecutionEvent event) throws ExecutionException {
        renameStyle(event);
        return null;
    }

    private void renameStyle(ExecutionEvent event) {
        IStyle style = MindMapHandlerUtil.findStyle(event, 2);
        // Without a style there is nothing to rename, so no view or shell is looked at.
        if (style == null)
            return;

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        // The themes view edits through its own viewer and returns, so shell data is never
        // consulted in that case.
        if (part instanceof ThemesView) {
            ((ThemesView) part).getViewer().startEditing(style);
            return;
        }
        Shell shell = HandlerUtil.getActiveShell(event);
        Object nameEditor = shell
                .getData("org.fenbevo.ui.styleEditorDialog.StylesViewer"); //$NON-NLS-1$
        // When the key holds no data, or an object of none of the three viewer types, the command
        // has no effect.
        if (nameEditor instanceof AdvancedStylesViewer2) {
            ((AdvancedStylesViewer2) nameEditor).startEditing(style);
        } else if (nameEditor instanceof AdvancedThemesViewer) {
            ((AdvancedThemesViewer) nameEditor).startEditing(style);
        } else if (nameEditor instanceof ThemesViewer) {
            ((ThemesViewer) nameEditor).startEditing(style);
        }
    }

    public boolean isEnabled() {
        return this.enable;
    }

    @Override
    public void setBaseEnabled(boolean state) {
        // The local flag and the superclass state are updated together so that isEnabled and the
        // base enablement agree.
        this.enable = state;
        super.setBaseEnabled(state);
    }
}
