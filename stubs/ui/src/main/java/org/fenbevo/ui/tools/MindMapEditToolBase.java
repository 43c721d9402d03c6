// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.tools;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.gef.tool.ISourceTool;
import org.fenbevo.ui.texteditor.FloatingTextEditor;
import org.fenbevo.ui.texteditor.IFloatingTextEditorListener;
import org.fenbevo.ui.texteditor.TextEvent;

/**
 * The base of the tools that edit a text of their source part in a floating text editor. Its
 * "edit" request starts the editing with the subclass's editor and initial text; each change of
 * the text is handed to handleTextModified with the text as a document. A finished editing hands
 * the subclass's text request to the policies of its target; either way the domain goes back to
 * its default tool.
 */
public abstract class MindMapEditToolBase extends AbstractTool implements ISourceTool {

    /**
     * Set when a press in the viewer finished the editing.
     */
    protected boolean finishedOnMouseDown = false;

    /**
     * The text when the last editing ended.
     */
    protected String oldText = null;

    private IGraphicalEditPart source = null;

    private FloatingTextEditor editor = null;

    public void setSource(IGraphicalEditPart source) {
        this.source = source;
    }

    public IGraphicalEditPart getSource() {
        return source;
    }

    protected abstract String getInitialText(IPart source);

    /**
     * @return the request that applies the text, or <code>null</code> for none
     */
    protected abstract Request createTextRequest(IPart source, IDocument document);

    protected abstract FloatingTextEditor createEditor();

    protected boolean shouldUpdateSelectionOnEdit(IGraphicalEditPart newSource, Request request) {
        return true;
    }

    protected void handleTextModified(IPart source, IDocument document) {
    }

    /**
     * A change that only puts back the text the last editing ended with is ignored.
     */
    protected boolean shouldIgnoreTextChange(IPart source, IDocument document, String oldText) {
        return oldText != null && oldText.equals(document.get());
    }

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        if (!"edit".equals(request.getType())) //-NLS-1$
            return;
        if (request.getPrimaryTarget() instanceof IGraphicalEditPart)
            source = (IGraphicalEditPart) request.getPrimaryTarget();
        if (source == null)
            return;
        if (shouldUpdateSelectionOnEdit(source, request) && getTargetViewer() != null)
            getTargetViewer().setSelection(new StructuredSelection(source.getModel()));
        startEditing();
    }

    private void startEditing() {
        final IPart editedSource = source;
        final IDocument document = new Document(getInitialText(editedSource));
        editor = createEditor();
        editor.getTextWidget().addModifyListener(e -> {
            document.set(editor.getTextWidget().getText());
            handleTextModified(editedSource, document);
        });
        editor.addFloatingTextEditorListener(new IFloatingTextEditorListener.Stub() {
            public void editingFinished(TextEvent e) {
                oldText = e.text;
                Request request = createTextRequest(editedSource, document);
                if (request != null)
                    handleTargetRequest(request.setDomain(getDomain()));
                editingEnded();
            }

            public void editingCanceled(TextEvent e) {
                oldText = e.text;
                editingEnded();
            }
        });
        editor.startEditing(document.get());
    }

    private void editingEnded() {
        editor = null;
        EditDomain domain = getDomain();
        if (domain != null && isActive())
            domain.setActiveTool(domain.getDefaultToolType());
    }

    @Override
    protected boolean handleMouseDown(MouseEvent me) {
        if (editor != null) {
            finishedOnMouseDown = true;
            editor.endEditing(true);
        }
        return true;
    }

}
