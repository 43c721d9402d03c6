/*
 * Runs a web search for the text of the elements selected on the active page of a graphical
 * editor. execute passes a Runnable to runAction20141031 with the number 3; it calls search and
 * then records a "Search"/"SearchInWeb" usage event. search goes from the editor to its active
 * page, selection provider and selection. It builds space-separated terms and hands them to the
 * default SearchEngine.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.Iterator;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.INamed;
import org.fenbevo.core.ITitled;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.search.SearchEngine;

public class SearchHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        VerifyUI20141031.runAction20141031(
                "SearchInWeb", //$NON-NLS-1$
                Messages.SearchInWebAction_name,
                3,
                new Runnable() {
                    public void run() {
                        search(event);
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "Search", //$NON-NLS-1$
                                "SearchInWeb"); //$NON-NLS-1$
                    }

                }, null);
        return null;
    }

    private void search(ExecutionEvent event) {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        // An active editor that is not an IGraphicalEditor, or no editor at all, ends the search
        // quietly, as does a missing page or selection provider.
        if (!(editor instanceof IGraphicalEditor))
            return;
        IGraphicalEditorPage page = ((IGraphicalEditor) editor)
                .getActivePageInstance();
        if (page == null)
            return;
        ISelectionProvider provider = page.getSelectionProvider();
        if (provider == null)
            return;
        ISelection selection = provider.getSelection();
        String searchTerms = createSearchTerms(selection);
        // A null result (the selection is not structured or is empty) or an empty string (no
        // titled or named element was selected) means no search is started.
        if (searchTerms == null || "".equals(searchTerms)) //$NON-NLS-1$
            return;
        SearchEngine.getDefault().search(searchTerms);
    }

    private static final String SEP = " "; //$NON-NLS-1$

    /**
     * Titled elements contribute their title text and named ones their name, and other elements
     * are skipped. ITitled is checked first, so an element that is both uses its title. For
     * example, two topics titled "Plan" and "Budget" give "Plan Budget".
     */
    private String createSearchTerms(ISelection selection) {
        if (selection instanceof IStructuredSelection
                && !selection.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<?> it = ((IStructuredSelection) selection)
                    .iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof ITitled) {
                    sb.append(((ITitled) o).getTitleText());
                    if (it.hasNext())
                        sb.append(SEP);
                } else if (o instanceof INamed) {
                    sb.append(((INamed) o).getName());
                    if (it.hasNext())
                        sb.append(SEP);
                }
            }
            return sb.toString();
        }
        return null;
    }

}
