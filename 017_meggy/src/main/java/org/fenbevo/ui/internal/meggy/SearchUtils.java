/*
 * Static form of the search-term building in SearchHandler: it joins the titles of ITitled
 * elements, or else the names of INamed elements, with a single space, and returns null for a
 * selection that is empty or not structured.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.INamed;
import org.fenbevo.core.ITitled;

public class SearchUtils {

    private static final String SEP = " "; //$NON-NLS-1$

    public static String createSearchTerms(ISelection selection) {
        // isEmpty is called before the type check, so the selection passed in must not be null.
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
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
