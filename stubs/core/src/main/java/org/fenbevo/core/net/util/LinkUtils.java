// Host stand-in: the links to the product's web site. One site serves every region and language
// here; its address is the system property org.fenbevo.core.net.url, by default this machine.
package org.fenbevo.core.net.util;

public class LinkUtils {

    public static final String URL_PROPERTY = "org.fenbevo.core.net.url"; //$NON-NLS-1$

    private LinkUtils() {
    }

    /**
     * The link to the path on the site of the user's region; the one site here serves every
     * region, protocol and language, so the flags choose nothing.
     */
    public static String getLinkByUser(boolean cnUser, boolean secure, boolean localized,
            String path) {
        return System.getProperty(URL_PROPERTY, "http://localhost") + path; //$NON-NLS-1$
    }

    /**
     * The link to the path on the site of the user's language, e.g. of the icon service
     * "/_api/iconfinder"; the one site here serves every language and protocol.
     */
    public static String getLinkByLanguage(boolean localized, boolean secure, String path) {
        return System.getProperty(URL_PROPERTY, "http://localhost") + path; //$NON-NLS-1$
    }

}
