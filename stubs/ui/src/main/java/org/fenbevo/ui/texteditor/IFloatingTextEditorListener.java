// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.texteditor;

/**
 * Follows the editing of a floating text editor.
 */
public interface IFloatingTextEditorListener {

    void editingStarted(TextEvent e);

    void editingCanceled(TextEvent e);

    void editingFinished(TextEvent e);

    /**
     * A listener that does nothing; subclasses pick the events they follow.
     */
    class Stub implements IFloatingTextEditorListener {

        public void editingStarted(TextEvent e) {
        }

        public void editingCanceled(TextEvent e) {
        }

        public void editingFinished(TextEvent e) {
        }

    }

}
