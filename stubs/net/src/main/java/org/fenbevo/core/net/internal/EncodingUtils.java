// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Like String.format, with every argument URL-encoded so that it stays one path segment.
     */
    public static String format(String pattern, Object... values) {
        Object[] encoded = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                encoded[i] = values[i] == null ? null
                        : URLEncoder.encode(String.valueOf(values[i]), "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.format(pattern, encoded);
    }

}
