// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.File;
import java.io.IOException;

import org.fenbevo.core.CoreException;
import org.fenbevo.core.marker.IMarkerResourceProvider;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.marker.IMarkerSheetBuilder;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MarkerSheetBuilder implements IMarkerSheetBuilder {

    public IMarkerSheet createMarkerSheet(IMarkerResourceProvider resourceProvider) {
        return new MarkerSheet(resourceProvider);
    }

    public IMarkerSheet loadFromFile(File file, IMarkerResourceProvider resourceProvider)
            throws IOException, CoreException {
        Element root;
        try {
            root = WorkbookContent.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (SAXException e) {
            throw new CoreException(CoreException.INVALID_CONTENT, e.getMessage(), e);
        }
        if (!MarkerSheet.TAG_MARKER_SHEET.equals(root.getTagName()))
            throw new CoreException(CoreException.INVALID_CONTENT, "Not a marker sheet: " + file); //$NON-NLS-1$
        MarkerSheet sheet = new MarkerSheet(resourceProvider);
        for (Element groupElement : WorkbookContent.getChildElements(root,
                MarkerSheet.TAG_MARKER_GROUP)) {
            MarkerGroup group = sheet.addGroup(groupElement.getAttribute(MarkerSheet.ATTR_ID),
                    groupElement.getAttribute(MarkerSheet.ATTR_NAME));
            for (Element markerElement : WorkbookContent.getChildElements(groupElement,
                    MarkerSheet.TAG_MARKER)) {
                String resource = markerElement.getAttribute(MarkerSheet.ATTR_RESOURCE);
                group.addMarker(markerElement.getAttribute(MarkerSheet.ATTR_ID),
                        markerElement.getAttribute(MarkerSheet.ATTR_NAME),
                        resource.isEmpty() ? null : resource);
            }
        }
        return sheet;
    }

}
