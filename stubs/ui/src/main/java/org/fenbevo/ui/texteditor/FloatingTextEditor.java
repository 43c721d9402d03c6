// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.texteditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A text field floating over a figure, for editing its title in place. Once startEditing is
 * called, its listeners are told when the editing starts, is cancelled (Escape) or is finished
 * (Enter, or the field losing the focus).
 */
public class FloatingTextEditor {

    private final Text text;

    private final List<IFloatingTextEditorListener> listeners = new ArrayList<IFloatingTextEditorListener>();

    private boolean editing = false;

    public FloatingTextEditor(Composite parent) {
        this(parent, SWT.BORDER | SWT.SINGLE);
    }

    public FloatingTextEditor(Composite parent, int style) {
        text = new Text(parent, style);
        text.addListener(SWT.DefaultSelection, e -> endEditing(true));
        text.addListener(SWT.FocusOut, e -> endEditing(true));
        text.addListener(SWT.Traverse, e -> {
            if (editing && e.detail == SWT.TRAVERSE_ESCAPE) {
                e.doit = false;
                endEditing(false);
            }
        });
    }

    public Text getTextWidget() {
        return text;
    }

    /**
     * The stand-in's editor is its own text viewer: its text widget is the field.
     */
    public FloatingTextEditor getTextViewer() {
        return this;
    }

    public Control getControl() {
        return text;
    }

    public void addFloatingTextEditorListener(IFloatingTextEditorListener listener) {
        listeners.add(listener);
    }

    /**
     * Shows the text in the field, selected and focused.
     */
    public void startEditing(String initialText) {
        editing = true;
        text.setText(initialText == null ? "" : initialText); //$NON-NLS-1$
        for (IFloatingTextEditorListener listener : new ArrayList<IFloatingTextEditorListener>(
                listeners))
            listener.editingStarted(new TextEvent(text.getText()));
        text.selectAll();
        text.setFocus();
    }

    /**
     * Ends the editing and disposes the field; a finished editing tells its text.
     */
    public void endEditing(boolean finish) {
        if (!editing)
            return;
        editing = false;
        TextEvent event = new TextEvent(text.getText());
        for (IFloatingTextEditorListener listener : new ArrayList<IFloatingTextEditorListener>(
                listeners)) {
            if (finish)
                listener.editingFinished(event);
            else
                listener.editingCanceled(event);
        }
        text.dispose();
    }

}
