// Host stand-in: the DOM helpers of the workbook model of org.fenbevo.core.
package org.fenbevo.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMUtils {

    private DOMUtils() {
    }

    /**
     * The first child element with the tag name, or null.
     */
    public static Element getFirstChildElementByTag(Element parent, String tagName) {
        Iterator<Element> it = childElementIterByTag(parent, tagName);
        return it.hasNext() ? it.next() : null;
    }

    /**
     * The child elements with the tag name, in document order.
     */
    public static Iterator<Element> childElementIterByTag(Element parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(((Element) node).getTagName()))
                elements.add((Element) node);
        }
        return elements.iterator();
    }

    /**
     * A builder that refuses document type declarations.
     */
    public static DocumentBuilder getDefaultDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        return factory.newDocumentBuilder();
    }

    public static Document loadDocument(InputStream stream) throws IOException {
        try {
            return getDefaultDocumentBuilder().parse(stream);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

}
