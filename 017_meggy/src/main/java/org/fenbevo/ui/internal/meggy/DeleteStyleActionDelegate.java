/*
 * Removes the styles selected in a view from their owning style sheets and then saves the user
 * style sheet. selectionChanged rebuilds the list and enables the action only when the list has
 * entries. The Runnable passed to VerifyUI20141031.runAction20141031 later deletes exactly that
 * stored list, so the list is the state the two calls share.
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
public class DeleteStyleActionDelegate implements IViewActionDelegate {

    /**
     * Null for an empty or unstructured selection; otherwise the selected styles outside the
     * system style sheet, possibly none.
     */
    private List<IStyle> toDelete;

    public void init(IViewPart view) {
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.DeleteStyleAction_name, 7,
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
        // Only the user style sheet is saved, once, after all removals, whichever sheet each style
        // came from.
        MindMapUI.getResourceManager().saveUserStyleSheet();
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
                // This is an identity check: styles owned by the system style sheet are never
                // collected, so they cannot be deleted here, and non-style items are ignored.
                if (style.getOwnedStyleSheet() != MindMapUI
                        .getResourceManager().getSystemStyleSheet()) {

                    styles.add((IStyle) o);
                }
            }
        }
        return styles;
    }
}
