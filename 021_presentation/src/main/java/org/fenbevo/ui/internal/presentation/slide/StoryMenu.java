/*
 * Fills an E4 dynamic menu just before it shows. It adds one direct menu item per named
 * presentation story in the active editor's workbook, then a separator if the workbook has any
 * stories. Each item stores the story id as container data and is bound by contribution URI to
 * StoryMenuItemHandler, which uses that id to find the story. The workbook is reached through
 * workbench, window, page, active editor and its viewer adapter, and any missing link leaves the
 * menu as it was.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.List;

import org.eclipse.e4.ui.di.AboutToHide;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.ui.internal.MindMapUIPlugin;

public class StoryMenu {

    @AboutToShow
    public void aboutToShow(List<MMenuElement> items) {
        IWorkbook workbook = getWorkbook();
        if (workbook == null)
            return;

        List<PresentationStory> stories = PresentationStoryManager.instance.getStories(workbook);
        for (PresentationStory story : stories) {
            String name = story.getName();
            // Stories with a null or empty name get no item, but they still count for the
            // separator test below. So a workbook whose stories are all unnamed shows only a
            // separator.
            if (name != null && !"".equals(name)) { //$NON-NLS-1$
                MDirectMenuItem item = MMenuFactory.INSTANCE
                        .createDirectMenuItem();
                // The story id travels in container data so the handler can look the story up
                // again when the item is chosen.
                item.setContainerData(story.getId());
                item.setLabel(name);
                item.setContributionURI("bundleclass://org.fenbevo.ui.presentation/org.fenbevo.ui.internal.presentation.slide.StoryMenuItemHandler"); //$NON-NLS-1$
                items.add(item);
            }
        }
        if (!stories.isEmpty()) {
            items.add(MMenuFactory.INSTANCE.createMenuSeparator());
        }
    }

    private IWorkbook getWorkbook() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null)
            return null;

        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null)
            return null;

        IWorkbenchPage page = window.getActivePage();
        if (page == null)
            return null;

        IEditorPart editor = page.getActiveEditor();
        if (editor == null)
            return null;

        IViewer viewer = (IViewer) MindMapUIPlugin.getAdapter(editor,
                IViewer.class);
        if (viewer == null)
            return null;
        return (IWorkbook) viewer.getAdapter(IWorkbook.class);
    }

    /**
     * Nothing is cleaned up on hide; the items are rebuilt by aboutToShow on each show.
     */
    @AboutToHide
    public void aboutToHide(List<MMenuElement> items) {

    }

}
