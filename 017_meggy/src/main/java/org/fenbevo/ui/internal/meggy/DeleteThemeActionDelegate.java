/*
 * Deletes the themes selected in a view from their owning sheets and then saves the user theme
 * sheet. Each selection change recollects the deletable themes and enables the action only if
 * there are some. The Runnable passed to VerifyUI20141031.runAction20141031 deletes that stored
 * list.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.mindmap.MindMapUI;

@Deprecated
public class DeleteThemeActionDelegate implements IViewActionDelegate {

    /**
     * Null for an empty or unstructured selection; otherwise the selected themes that are neither
     * the blank theme nor owned by the system theme sheet.
     */
    private List<IStyle> toDelete;

    public void init(IViewPart view) {
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.DeleteThemeAction_name, 7,
                new Runnable() {
                    public void run() {
                        delete();
                    }
                });
    }

    private void delete() {
        if (toDelete == null || toDelete.isEmpty())
            return;
        for (IStyle style : toDelete) {
            IStyleSheet sheet = style.getOwnedStyleSheet();
            sheet.removeStyle(style);
        }
        // Only the user theme sheet is saved, once, after all removals.
        MindMapUI.getResourceManager().saveUserThemeSheet();
    }

    public void selectionChanged(IAction action, ISelection selection) {
        toDelete = collectToDelete(selection);
        action.setEnabled(toDelete != null && !toDelete.isEmpty());
    }

    private List<IStyle> collectToDelete(ISelection selection) {
        if (selection.isEmpty() || !(selection instanceof IStructuredSelection))
            return null;
        List<IStyle> styles = new ArrayList<IStyle>();
        for (Object o : ((IStructuredSelection) selection).toList()) {
            if (o instanceof IStyle) {
                IStyle style = (IStyle) o;
                // Both exclusions are identity checks. For example, selecting the blank theme plus
                // one user theme deletes only the user theme, and selecting only system themes
                // disables the action.
                if (style != MindMapUI.getResourceManager().getBlankTheme()) {
                    if (style.getOwnedStyleSheet() != MindMapUI
                            .getResourceManager().getSystemThemeSheet()) {
                        styles.add((IStyle) o);
                    }
                }
            }
        }
        return styles;
    }
}
