// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.ui.texteditor.FloatingTextEditor;

/**
 * Edits the title of the selected frame in a text field over it: Enter applies the text, Escape
 * or leaving the field cancels.
 */
public class GalleryEditTool extends AbstractTool {

    /**
     * Sizes the text field.
     */
    public class EditHelper {

        public void setPrefWidth(int width) {
            if (editor != null)
                editor.getTextWidget().setSize(width, editor.getTextWidget().getSize().y);
        }

    }

    private final EditHelper helper = new EditHelper();

    private FloatingTextEditor editor;

    protected EditHelper getHelper() {
        return helper;
    }

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        IViewer viewer = getTargetViewer();
        if (!"edit".equals(request.getType()) || viewer == null //$NON-NLS-1$
                || !(viewer.getSelection() instanceof IStructuredSelection))
            return;
        Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        IPart part = element == null ? null : viewer.findPart(element);
        if (part == null)
            return;
        startEditing(viewer, part);
    }

    private void startEditing(IViewer viewer, final IPart part) {
        IDocument document = getTextContents(part);
        editor = new FloatingTextEditor((Composite) viewer.getControl());
        final Text text = editor.getTextWidget();
        text.setText(document.get());
        if (part instanceof IGraphicalPart) {
            Rectangle bounds = ((IGraphicalPart) part).getFigure().getBounds();
            text.setBounds(bounds.x, bounds.bottom() - 24, bounds.width, 24);
        }
        hookEditor(editor);
        text.addListener(SWT.DefaultSelection, e -> finish(part, true));
        text.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE)
                finish(part, false);
        });
        text.addListener(SWT.FocusOut, e -> finish(part, false));
        text.selectAll();
        text.setFocus();
    }

    private void finish(IPart part, boolean apply) {
        if (editor == null)
            return;
        Text text = editor.getTextWidget();
        String value = text.getText();
        editor = null;
        text.dispose();
        if (apply)
            handleTextModified(part, new Document(value));
        getDomain().setActiveTool(getDomain().getDefaultToolType());
    }

    protected IDocument getTextContents(IPart part) {
        return new Document(""); //$NON-NLS-1$
    }

    protected void handleTextModified(IPart part, IDocument document) {
    }

    protected void hookEditor(FloatingTextEditor editor) {
    }

}
