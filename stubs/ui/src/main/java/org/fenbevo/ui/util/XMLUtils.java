// Host stand-in: the XML helpers of the host's UI.
package org.fenbevo.ui.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.fenbevo.core.util.DOMUtils;

public class XMLUtils {

    private XMLUtils() {
    }

    public static DocumentBuilder getDefaultDocumentBuilder()
            throws ParserConfigurationException {
        return DOMUtils.getDefaultDocumentBuilder();
    }

}
