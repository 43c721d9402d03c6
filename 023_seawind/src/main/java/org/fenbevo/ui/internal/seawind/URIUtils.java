/*
 * Builds and parses workbook-reference URIs whose scheme is "seawind" and whose path is
 * "/workbooks/<id>". toWorkbookRefURI formats the id into the path template and builds a URI with
 * no authority, query or fragment. parseWorkbookRefURI matches the path back against a pattern and
 * returns the captured id under WORKBOOK_ID. The isSeawind checks look only at the scheme, not at
 * the path.
 */
package org.fenbevo.ui.internal.seawind;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public class URIUtils {

    public static final String WORKBOOK_ID = "workbookId"; //$NON-NLS-1$

    private static final String WORKBOOK_URI_SCHEME = "seawind"; //$NON-NLS-1$

    private static final String WORKBOOK_URI_PATH_TEMPLATE = "/workbooks/%s"; //$NON-NLS-1$

    /**
     * The pattern must match the whole path with exactly one non-empty segment after
     * "/workbooks/", so "/workbooks/abc" yields "abc" while "/workbooks/a/b" and "/workbooks/"
     * yield nothing.
     */
    private static final Pattern WORKBOOK_URI_PATH_PATTERN = Pattern
            .compile("/workbooks/([^/]+)"); //$NON-NLS-1$

    private URIUtils() {
    }

    public static URI toWorkbookRefURI(String workbookId) {
        Assert.isLegal(workbookId != null);
        String path = EncodingUtils.format(WORKBOOK_URI_PATH_TEMPLATE,
                workbookId);
        try {
            return new URI(WORKBOOK_URI_SCHEME, null, path, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Never returns null: a null URI, a null path or a non-matching path gives an empty map, so
     * callers test for the WORKBOOK_ID key.
     */
    public static Map<String, String> parseWorkbookRefURI(URI uri) {
        Map<String, String> result = new HashMap<String, String>();
        if (uri == null)
            return result;
        String path = uri.getPath();
        if (path == null)
            return result;
        Matcher m = WORKBOOK_URI_PATH_PATTERN.matcher(path);
        if (!m.matches())
            return result;
        result.put(WORKBOOK_ID, m.group(1));
        return result;
    }

    /**
     * Returns null when the URI carries no workbook id.
     */
    public static String getWorkbookIdFromURI(URI uri) {
        Map<String, String> result = parseWorkbookRefURI(uri);
        return result.get(WORKBOOK_ID);
    }

    public static boolean isSeawindWorkbookRef(Object obj) {
        if (obj instanceof IWorkbookRef
                && isSeawindURI(((IWorkbookRef) obj).getURI()))
            return true;
        return false;
    }

    public static boolean isSeawindURI(URI uri) {
        // The scheme is compared case-sensitively, so "SEAWIND:..." is not recognised.
        if (uri != null && WORKBOOK_URI_SCHEME.equals(uri.getScheme()))
            return true;
        return false;
    }

    public static boolean isSeawindURI(String uri) {
        try {
            // A string that cannot be parsed as a URI counts as not seawind instead of raising an
            // error.
            return isSeawindURI(new URI(uri));
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
