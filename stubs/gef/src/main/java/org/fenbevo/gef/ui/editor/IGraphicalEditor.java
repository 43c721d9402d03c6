// Host stand-in: the graphical editor of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.command.ICommandStack;

/**
 * An editor with one page per shown object, each page with its graphical viewer. Page change
 * listeners get a PageChangedEvent whose selected page is the new IGraphicalEditorPage.
 */
public interface IGraphicalEditor extends IEditorPart, IPageChangeProvider {

    /**
     * The page shown now, or null while the editor has no page.
     */
    IGraphicalEditorPage getActivePageInstance();

    IGraphicalEditorPage[] getPages();

    int getPageCount();

    void setActivePage(int pageIndex);

    /**
     * The stack that the commands of all pages go through.
     */
    ICommandStack getCommandStack();

}
