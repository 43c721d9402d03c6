// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

import java.io.IOException;
import java.io.OutputStream;

import org.fenbevo.core.ISheet;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public interface IMindMapPreviewGenerator {

    /**
     * Writes a PNG picture of the sheet.
     */
    void generateMindMapPreview(IWorkbookRef workbookRef, ISheet sheet, OutputStream output,
            MindMapPreviewOptions options) throws IOException;

}
