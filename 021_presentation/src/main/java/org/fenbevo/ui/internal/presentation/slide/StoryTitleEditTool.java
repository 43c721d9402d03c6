/*
 * Edits a presentation story's title in place. It hides the title Label and shows a single-line
 * floating text editor in the label's parent, using a font derived from the label's font. Each
 * text change with non-empty text is written to the story's name and the edit cover's title as the
 * user types. Cancelling, or finishing with empty text, restores the name captured in
 * setTextEditorParameters; finishing with text copies that text onto the label.
 * setTextEditorParameters must be called before editing starts, because createEditor and its
 * listener use source, story, cover and resources.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.Arrays;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.texteditor.FloatingTextEditor;
import org.fenbevo.ui.texteditor.IFloatingTextEditorListener;
import org.fenbevo.ui.texteditor.TextEvent;
import org.fenbevo.ui.tools.MindMapEditToolBase;

public class StoryTitleEditTool extends MindMapEditToolBase {

    private Label source;

    private PresentationStory story;

    /**
     * The story's name when parameters were set; cancel and empty finish both restore it.
     */
    private String initialText;

    private PresentationStoryEditCover cover;

    private ResourceManager resources;

    public StoryTitleEditTool() {
    }

    public void setTextEditorParameters(PresentationStory story,
            Label source, PresentationStoryEditCover cover) {
        this.story = story;
        this.source = source;
        this.initialText = story.getName();
        this.cover = cover;
        // The manager is tied to the source label, so the fonts it creates are released when the
        // label is disposed.
        this.resources = new LocalResourceManager(JFaceResources.getResources(), source);
    }

    protected String getInitialText(IPart source) {
        return initialText;
    }

    /**
     * Returns null when there is no source part or the text is empty. Otherwise it builds a
     * "modify" request on the target viewer, carrying the text and targeting the source part.
     */
    protected Request createTextRequest(IPart source, IDocument document) {
        IGraphicalEditPart sourcePart = getSource();
        if (sourcePart == null)
            return null;

        String newValue = document.get();
        if (newValue == null || "".equals(newValue)) //$NON-NLS-1$
            return null;

        return new Request("modify").setViewer(getTargetViewer()) //$NON-NLS-1$
                .setParameter("text", newValue) //$NON-NLS-1$
                .setTargets(Arrays.asList(sourcePart));
    }

    protected FloatingTextEditor createEditor() {
        Composite parent = source.getParent();
        int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
        FloatingTextEditor editor = new FloatingTextEditor(parent, style);

        editor.addFloatingTextEditorListener(new IFloatingTextEditorListener.Stub() {
            public void editingStarted(TextEvent e) {
                // The editor font comes from the label's font data with a relative height of -1
                // and is cached in resources.
                editor.getTextViewer().getTextWidget().setFont((Font) resources.get(FontDescriptor.createFrom(FontUtils.relativeHeight(source.getFont().getFontData(), -1))));
                GridData sourceData = ((GridData) source.getLayoutData());
                // Setting exclude makes the GridLayout leave no space for the hidden label. The
                // editor then takes the row with a height hint of 19, and layout(true, true)
                // re-lays out the parent so the swap shows.
                sourceData.exclude = true;
                source.setVisible(false);
                GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true,
                        false);
                layoutData.heightHint = 19;
                editor.getControl().setLayoutData(layoutData);
                source.getParent().layout(true, true);
            }

            // Cancelling restores the starting name on the story and the cover, then brings the
            // label back into the layout.
            public void editingCanceled(TextEvent e) {
                story.setName(initialText);
                if (cover != null) {
                    cover.refreshTitle(story.getName());
                }
                ((GridData) source.getLayoutData()).exclude = false;
                source.setVisible(true);
                source.getParent().layout(true, true);
            }

            // A non-empty result only updates the label text, because the story name was already
            // set while typing. An empty result restores the starting name instead.
            public void editingFinished(TextEvent e) {
                String name = e.text;
                if (name != null && !"".equals(name)) { //$NON-NLS-1$
                    source.setText(name);
                } else {
                    story.setName(initialText);
                    if (cover != null) {
                        cover.refreshTitle(story.getName());
                    }
                }
                ((GridData) source.getLayoutData()).exclude = false;
                source.setVisible(true);
                source.getParent().layout(true, true);
            }
        });
        return editor;
    }

    /**
     * Returning false keeps the viewer's selection unchanged when the title edit is applied.
     */
    protected boolean shouldUpdateSelectionOnEdit(IGraphicalEditPart newSource,
            Request request) {
        return false;
    }

    /**
     * When the inherited finishedOnMouseDown flag is set, it is cleared, and the change may be
     * dropped if shouldIgnoreTextChange says so against oldText. Empty text is never written, so
     * the story's name cannot become empty through typing.
     */
    protected void handleTextModified(IPart source, IDocument document) {
        if (finishedOnMouseDown) {
            finishedOnMouseDown = false;
            if (shouldIgnoreTextChange(source, document, oldText))
                return;
        }
        String name = document.get();
        if (name != null && !"".equals(name)) { //$NON-NLS-1$ 
            story.setName(name);
            if (cover != null) {
                cover.refreshTitle(story.getName());
            }
        }
    }

}
