// Host stand-in: the graphical editor page of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;

/**
 * One page of an IGraphicalEditor: a graphical viewer on the page's input, with an edit domain.
 */
public interface IGraphicalEditorPage extends IAdaptable {

    IGraphicalEditor getParentEditor();

    /**
     * The position of the page in its editor, as IGraphicalEditor.setActivePage takes it.
     */
    int getIndex();

    String getPageTitle();

    Object getInput();

    IGraphicalViewer getViewer();

    EditDomain getEditDomain();

    /**
     * Gives and takes the models selected in the page's viewer.
     */
    ISelectionProvider getSelectionProvider();

    Control getControl();

    boolean isDisposed();

}
