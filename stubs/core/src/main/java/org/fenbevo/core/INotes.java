// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * The notes of a topic, kept as plain text.
 */
public interface INotes extends ITopicComponent {

    /**
     * @return the notes text, or <code>null</code> when the topic has no notes
     */
    String getPlainText();

    /**
     * Fires a "notes" value change on the owning topic.
     * 
     * @param text
     *            the new text; <code>null</code> or an empty string clears the notes
     */
    void setPlainText(String text);

    boolean isEmpty();

}
