/*
 * Starts in-place editing of a story's title. It resolves the active editor page's viewer, edit
 * domain, and the part showing the viewer's sheet. It installs StoryTitleEditTool under a fixed id
 * on first use, makes it the active tool, hands it the story, label and cover, and then sends it
 * an "edit" request aimed at the sheet part. Any missing piece ends startEditing quietly.
 * setSource must be called beforehand, because the tool builds its editor next to that label.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.Arrays;

import org.eclipse.swt.widgets.Label;
import org.fenbevo.core.ISheet;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.ISourceTool;
import org.fenbevo.gef.tool.ITool;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

public class StoryTitleEditor {

    private static final String TOOL_EDIT_STORY_TITLE = "org.fenbevo.ui.tool.editStoryTitle"; //$NON-NLS-1$

    private IGraphicalEditor editor;

    private PresentationStory story;

    private PresentationStoryEditCover cover;

    private Label source;

    public StoryTitleEditor(IGraphicalEditor editor, PresentationStory story,
            PresentationStoryEditCover cover) {
        this.editor = editor;
        this.story = story;
        this.cover = cover;
    }

    public void setStory(PresentationStory story) {
        this.story = story;
    }

    public void setSource(Label source) {
        this.source = source;
    }

    public void startEditing() {
        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page == null)
            return;

        IGraphicalViewer viewer = page.getViewer();
        if (viewer == null)
            return;

        EditDomain editDomain = page.getEditDomain();
        if (editDomain == null)
            return;

        ISheet sheet = (ISheet) viewer.getAdapter(ISheet.class);
        if (sheet == null)
            return;

        IPart part = viewer.findPart(sheet);
        if (part == null || !(part instanceof IGraphicalEditPart))
            return;

        IGraphicalEditPart sourcePart = (IGraphicalEditPart) part;

        // The tool is installed once per edit domain; later calls find and reuse the same
        // instance.
        ITool tool = editDomain.getTool(TOOL_EDIT_STORY_TITLE);
        if (tool == null) {
            editDomain.installTool(TOOL_EDIT_STORY_TITLE,
                    new StoryTitleEditTool());
            tool = editDomain.getTool(TOOL_EDIT_STORY_TITLE);
        }
        if (tool == null)
            return;

        if (tool instanceof ISourceTool) {
            ((ISourceTool) tool).setSource(sourcePart);
        }

        editDomain.setActiveTool(TOOL_EDIT_STORY_TITLE);
        // If another tool stays active after setActiveTool, editing stops here, before the cast to
        // StoryTitleEditTool.
        if (tool != editDomain.getActiveTool())
            return;

        ((StoryTitleEditTool) tool).setTextEditorParameters(story, source,
                cover);
        // The parameters are set before this request because the edit request opens the editor,
        // which reads the label and story.
        tool.handleRequest(new Request("edit").setViewer(viewer) //$NON-NLS-1$
                .setTargets(Arrays.asList(sourcePart)));
    }

}
