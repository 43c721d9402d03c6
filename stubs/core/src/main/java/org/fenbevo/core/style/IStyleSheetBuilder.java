// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.CoreException;

/**
 * Makes style sheets: new ones, and ones read back from the XML a style sheet is saved as.
 */
public interface IStyleSheetBuilder {

    IStyleSheet createStyleSheet();

    /**
     * Reads a saved style sheet. The stream is not closed.
     * 
     * @throws CoreException
     *             when the data is not a saved style sheet
     */
    IStyleSheet loadFromStream(InputStream input) throws IOException, CoreException;

    IStyleSheet loadFromFile(File file) throws IOException, CoreException;

}
