// Host stand-in: the host's web search; it opens the search engine's result page in a browser.
package org.fenbevo.ui.search;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.fenbevo.ui.browser.BrowserSupport;
import org.fenbevo.ui.browser.IBrowser;

public class SearchEngine {

    /**
     * %s receives the URL-encoded search terms.
     */
    private static final String URL_PATTERN = "http://www.websearch.example/search?q=%s"; //$NON-NLS-1$

    private static final String BROWSER_ID = "org.fenbevo.ui.browser.search"; //$NON-NLS-1$

    private static SearchEngine defaultEngine = null;

    public static synchronized SearchEngine getDefault() {
        if (defaultEngine == null)
            defaultEngine = new SearchEngine();
        return defaultEngine;
    }

    public void search(String terms) {
        final String url = String.format(URL_PATTERN,
                URLEncoder.encode(terms, StandardCharsets.UTF_8));
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                IBrowser browser = BrowserSupport.getInstance().createBrowser(
                        IWorkbenchBrowserSupport.AS_EDITOR
                                | IWorkbenchBrowserSupport.NAVIGATION_BAR,
                        BROWSER_ID);
                browser.openURL(url);
            }
        });
    }

}
