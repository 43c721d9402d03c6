// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

/**
 * The layouts of a map editor's area (its adapter): the default one shows only the editor's
 * contents.
 */
public interface IEditorLayoutManager {

    /**
     * @return the active layout, or <code>null</code> for the default one
     */
    IEditorLayout getActiveLayout();

    /**
     * Deactivates the active layout and activates this one.
     */
    void setActiveLayout(IEditorLayout layout);

    void restoreDefault();

}
