// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

import org.eclipse.ui.IEditorInput;
import org.fenbevo.ui.mindmap.IWorkbookRef;

/**
 * Makes the mind-map editor's inputs; the editor loads a ref's workbook when it opens.
 */
public class MindMapEditorInputFactory {

    public IEditorInput createEditorInput(IWorkbookRef workbookRef) {
        return new MindMapEditorInput(workbookRef);
    }

}
