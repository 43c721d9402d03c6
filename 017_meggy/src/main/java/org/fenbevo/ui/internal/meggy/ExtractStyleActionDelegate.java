/*
 * When run, passes the active editor of the view's page to StyleExtractor.extractStyleFrom inside
 * the Runnable given to VerifyUI20141031.runAction20141031; selection changes are ignored.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

@Deprecated
public class ExtractStyleActionDelegate implements IViewActionDelegate {

    /**
     * Set by init, which must come before run, because run reaches the page through it.
     */
    private IViewPart view;

    public void init(IViewPart view) {
        this.view = view;
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.ExtractStyleAction_name, 7,
                new Runnable() {
                    public void run() {
                        StyleExtractor.extractStyleFrom(
                                view.getSite().getPage().getActiveEditor());
                    }
                });
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
