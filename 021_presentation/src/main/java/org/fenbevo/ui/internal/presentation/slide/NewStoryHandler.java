/*
 * Creates a presentation story for the workbook shown in the active graphical editor and adds it
 * through a command on that editor's command stack. execute checks the editor type, resolves the
 * workbook through the viewer adapter, then passes the creation work as a Runnable to
 * VerifyUI20141031.runAction20141031. canExecute enables the handler only while the application
 * model holds at least one part tagged "Editor".
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.Arrays;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.presentation.PresentationMessages;

public class NewStoryHandler {

    @Execute
    public void execute(IWorkbenchPage page) {

        // Any other kind of active editor, or no editor at all, makes the handler return without
        // doing anything.
        if (!(page.getActiveEditor() instanceof IGraphicalEditor)) {
            return;
        }

        final IGraphicalEditor editor = (IGraphicalEditor) page
                .getActiveEditor();
        final IWorkbook workbook = getWorkbook(editor);

        // An editor that yields no workbook through its viewer ends the command here.
        if (workbook == null) {
            return;
        }

        // Story creation, usage tracking and the command all run inside the Runnable handed over
        // here, not directly in execute.
        VerifyUI20141031
                .runAction20141031(
                        "StoryPresentation",
                        PresentationMessages.ShowPresentationAction_name,
                        3, new Runnable() {

                            @Override
                            public void run() {
                                PresentationStory story = PresentationStoryManager.instance
                                        .createStory(workbook);
                                VerifyUI20141031
                                        .getUsageDataCollector()
                                        .trackEvent("Presentation", "CreateStory"); //$NON-NLS-1$ //$NON-NLS-2$
                                // A null story from the manager means no command reaches the
                                // stack, although the usage event above has already been tracked.
                                if (story != null) {
                                    AddStoryCommand cmd = new AddStoryCommand(
                                            workbook, story, editor);

                                    // Executing through the editor's command stack, rather than
                                    // adding the story directly, lets that stack record the
                                    // addition together with the editor's other edits.
                                    editor.getCommandStack().execute(cmd);
                                }
                            }

                        }, null);

    }

    /**
     * Resolves the workbook in two adapter steps: editor to IViewer through
     * MindMapUIPlugin.getAdapter, then viewer to IWorkbook. Returns null when the editor offers no
     * viewer.
     */
    private IWorkbook getWorkbook(IEditorPart editor) {

        IViewer viewer = (IViewer) MindMapUIPlugin.getAdapter(editor,
                IViewer.class);
        if (viewer != null) {
            return (IWorkbook) viewer.getAdapter(IWorkbook.class);
        }
        return null;
    }

    @CanExecute
    public boolean canExecute(EModelService modelService, MApplication app) {

        // Searches the whole application model for MPart elements tagged "Editor", with no id
        // filter (the null argument).
        List<MPart> editors = modelService
                .findElements(
                        app,
                        null,
                        MPart.class,
                        Arrays.asList("Editor")); //$NON-NLS-1$
        if (!editors.isEmpty()) {

            return true;
        }

        return false;
    }

}
