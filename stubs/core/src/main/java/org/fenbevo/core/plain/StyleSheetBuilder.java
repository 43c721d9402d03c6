// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.CoreException;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.style.IStyleSheetBuilder;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class StyleSheetBuilder implements IStyleSheetBuilder {

    public IStyleSheet createStyleSheet() {
        return new StyleSheet();
    }

    public IStyleSheet loadFromStream(InputStream input) throws IOException, CoreException {
        Element root;
        try {
            root = WorkbookContent.newDocumentBuilder().parse(input).getDocumentElement();
        } catch (SAXException e) {
            throw new CoreException(CoreException.INVALID_CONTENT,
                    "The style sheet is not well-formed XML", e); //$NON-NLS-1$
        }
        if (!StyleSheet.TAG_STYLES.equals(root.getTagName()))
            throw new CoreException(CoreException.INVALID_CONTENT,
                    "The data is not a style sheet"); //$NON-NLS-1$
        StyleSheet sheet = new StyleSheet();
        sheet.read(root);
        return sheet;
    }

    public IStyleSheet loadFromFile(File file) throws IOException, CoreException {
        InputStream input = new FileInputStream(file);
        try {
            return loadFromStream(input);
        } finally {
            input.close();
        }
    }

}
