// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.texteditor;

/**
 * Tells of a floating text editor's editing, with its text.
 */
public class TextEvent {

    public final String text;

    public TextEvent(String text) {
        this.text = text;
    }

}
