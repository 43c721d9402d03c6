/*
 * Runs a web search on the text of the current selection through the default SearchEngine.
 * selectionChanged stores the terms and enables the action only for non-empty text. The Runnable
 * passed to VerifyUI20141031.runAction20141031, together with the action name and 3, repeats that
 * check before searching.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.ui.search.SearchEngine;

@Deprecated
public class SearchActionDelegate implements IEditorActionDelegate {

    private String searchTerms;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.SearchInWebAction_name, 3,
                new Runnable() {
                    public void run() {
                        if (searchTerms == null || "".equals(searchTerms)) //$NON-NLS-1$
                            return;
                        SearchEngine.getDefault().search(searchTerms);
                    }
                });
    }

    public void selectionChanged(IAction action, ISelection selection) {
        searchTerms = SearchUtils.createSearchTerms(selection);
        action.setEnabled(searchTerms != null && !"".equals(searchTerms)); //$NON-NLS-1$
    }

}
