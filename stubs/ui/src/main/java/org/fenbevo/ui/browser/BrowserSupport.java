// Host stand-in: the host's browser support; it hands on to the workbench's browser support.
package org.fenbevo.ui.browser;

import java.net.URL;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;

public class BrowserSupport {

    private static BrowserSupport instance = null;

    private BrowserSupport() {
    }

    public static synchronized BrowserSupport getInstance() {
        if (instance == null)
            instance = new BrowserSupport();
        return instance;
    }

    /**
     * @param style
     *            the style bits of {@link org.eclipse.ui.browser.IWorkbenchBrowserSupport}
     * @param browserId
     *            the id under which the browser is kept and reused
     */
    public IBrowser createBrowser(int style, String browserId) throws PartInitException {
        final IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
                .createBrowser(style, browserId, null, null);
        return new IBrowser() {
            public void openURL(String url) throws Exception {
                browser.openURL(new URL(url));
            }
        };
    }

}
