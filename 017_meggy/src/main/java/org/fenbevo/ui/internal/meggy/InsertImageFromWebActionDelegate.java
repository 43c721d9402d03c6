/*
 * Opens an image search for the text of the current selection in a browser. selectionChanged turns
 * the selection into search terms, URL-encodes them as UTF-8 and enables the action only when
 * there are terms. run formats the terms into the search URL and opens it in a browser created
 * with a fixed id.
 */
package org.fenbevo.ui.internal.meggy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.ui.browser.BrowserSupport;
import org.fenbevo.ui.browser.IBrowser;
import org.fenbevo.ui.internal.MeggyPlugin;

@Deprecated
public class InsertImageFromWebActionDelegate implements IEditorActionDelegate {

    /**
     * Browser id passed to createBrowser together with 4098.
     */
    private static final String BROWSER_ID = "net.fenbevo.browser.imageSearch"; //$NON-NLS-1$
    /**
     * The %s is filled with the terms, which are already encoded.
     */
    private static final String URL_PATTERN = "http://www.imagesearch.example/imagesearch/?q=%s"; //$NON-NLS-1$

    /**
     * Encoded selection text; null when the selection yields no terms, which also disables the
     * action.
     */
    private String searchTerms;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.InsertImageFrowWebAction_name, 7,
                new Runnable() {
                    public void run() {
                        insert();
                    }
                });

    }

    private void insert() {
        if (searchTerms == null)
            return;
        final String url = String.format(URL_PATTERN, searchTerms);
        // SafeRunner handles any exception from creating the browser or opening the URL instead of
        // letting it escape. A null browser means nothing is opened.
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                IBrowser browser = BrowserSupport.getInstance()
                        .createBrowser(4098, BROWSER_ID);
                if (browser != null) {
                    browser.openURL(url);
                }
            }
        });
    }

    public void selectionChanged(IAction action, ISelection selection) {
        searchTerms = createSearchTerms(selection);
        action.setEnabled(searchTerms != null);
    }

    private String createSearchTerms(ISelection selection) {
        String terms = SearchUtils.createSearchTerms(selection);
        if (terms == null)
            return terms;
        // URLEncoder turns spaces into plus signs and escapes reserved characters, so red car
        // becomes red+car. If it throws, a warning is logged and the raw terms are used unencoded.
        try {
            return URLEncoder.encode(terms, "utf-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            MeggyPlugin.getDefault().getLog()
                    .log(new Status(IStatus.WARNING, "org.fenbevo.meggy", "", //$NON-NLS-1$ //$NON-NLS-2$
                            e));
        }
        return terms;
    }

}
