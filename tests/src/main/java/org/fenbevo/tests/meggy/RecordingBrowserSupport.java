package org.fenbevo.tests.meggy;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.browser.AbstractWebBrowser;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * The workbench's browser support while the tests run (see plugin.xml): it records the URLs it
 * is asked to open instead of opening them.
 */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

    public static final List<String> OPENED = new ArrayList<String>();

    public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
        return new AbstractWebBrowser(browserId) {
            public void openURL(URL url) {
                OPENED.add(url.toString());
            }
        };
    }

    public IWebBrowser createBrowser(String browserId) {
        return createBrowser(0, browserId, null, null);
    }

}
