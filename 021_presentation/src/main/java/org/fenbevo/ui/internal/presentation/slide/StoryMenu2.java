/*
 * Fills a JFace menu with one action per named presentation story in the active editor's workbook,
 * followed by a separator when the workbook has stories. isDynamic is true, so the menu is rebuilt
 * on every show. fill collects the actions in a throwaway MenuManager and then has each one fill
 * the real SWT menu at consecutive positions. The window comes from initialize; until then
 * getWorkbook returns null and nothing is added. A chosen StoryAction either moves an open
 * presentation layout to its story or replaces the editor's active layout with a new presentation
 * layout.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.editor.IEditorLayout;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;
import org.fenbevo.ui.internal.presentation.PresentationMessages;

public class StoryMenu2 extends ContributionItem implements
        IWorkbenchContribution {

    /**
     * Holds the story and the page that was active when the menu was filled. The editor, however,
     * is read from that page only when the action runs.
     */
    static class StoryAction extends Action {

        PresentationStory story;
        IWorkbenchPage page;

        public StoryAction(PresentationStory story, IWorkbenchPage page) {
            this.story = story;
            this.page = page;
            setText(story.getName());
        }

        public void run() {

            // The layout switch is done inside the Runnable given to runAction20141031, not
            // directly in run.
            VerifyUI20141031
                    .runAction20141031(
                            "StoryPresentation", //$NON-NLS-1$
                            PresentationMessages.ShowPresentationAction_name,
                            3, new Runnable() {
                                public void run() {

                                    IEditorPart editor = page.getActiveEditor();
                                    // The action does nothing unless the active editor is a
                                    // graphical editor and a story was given.
                                    if (!(editor instanceof IGraphicalEditor)
                                            || story == null)
                                        return;

                                    IEditorLayoutManager manager = (IEditorLayoutManager) editor
                                            .getAdapter(IEditorLayoutManager.class);
                                    IEditorLayout layout = manager
                                            .getActiveLayout();
                                    // If a presentation layout is already active, only its story
                                    // changes. Otherwise the manager is first restored to its
                                    // default, and then a new presentation layout is built, given
                                    // the editor site's selection provider, and made the active
                                    // layout.
                                    if (layout instanceof PresentationEditorLayout) {
                                        PresentationEditorLayout layout2 = (PresentationEditorLayout) layout;
                                        layout2.setCurrentStory(story);
                                    } else {
                                        manager.restoreDefault();
                                        PresentationEditorLayout layout2 = new PresentationEditorLayout(
                                                manager, story,
                                                (IGraphicalEditor) editor);
                                        layout2.setSelectionProvider(editor
                                                .getSite()
                                                .getSelectionProvider());
                                        manager.setActiveLayout(layout2);
                                    }
                                }
                            }, null);

        }

    }

    private IWorkbenchWindow window;

    public StoryMenu2() {
    }

    /**
     * Returning true makes the workbench call fill again each time the menu is shown, so the list
     * follows the current workbook.
     */
    public boolean isDynamic() {
        return true;
    }

    /**
     * index is increased after each item, so the items keep their order starting at the requested
     * position. For example, with index 4 and three items, they land at 4, 5 and 6.
     */
    public void fill(Menu menu, int index) {
        MenuManager mm = new MenuManager();
        fillMenu(mm);
        IContributionItem[] items = mm.getItems();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                items[i].fill(menu, index++);
            }
        }
    }

    public void fillMenu(MenuManager soloManager) {
        IWorkbook workbook = getWorkbook();
        if (workbook == null)
            return;
        // The page captured here is the one the StoryActions will later ask for its active editor.
        IWorkbenchPage page = window.getActivePage();

        List<PresentationStory> stories = PresentationStoryManager.instance.getStories(workbook);
        for (PresentationStory story : stories) {
            String name = story.getName();
            if (name != null && !"".equals(name)) { //$NON-NLS-1$
                soloManager.add(new StoryAction(story, page));
            }
        }
        // As in StoryMenu, a separator is added whenever the story list is non-empty, even if
        // every story was skipped for having no name.
        if (!stories.isEmpty()) {
            soloManager.add(new Separator());
        }
    }

    private IWorkbook getWorkbook() {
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
     * Called by the workbench with the service locator; the window it gives is what getWorkbook
     * starts from.
     */
    public void initialize(IServiceLocator serviceLocator) {
        window = (IWorkbenchWindow) serviceLocator
                .getService(IWorkbenchWindow.class);
    }

}
