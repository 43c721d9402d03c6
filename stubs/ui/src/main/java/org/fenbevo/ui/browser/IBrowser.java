// Host stand-in: a browser of the host's browser support.
package org.fenbevo.ui.browser;

public interface IBrowser {

    /**
     * Shows the page of the URL.
     */
    void openURL(String url) throws Exception;

}
