// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * A layout of the map editor's area: activated on the composite that holds the editor's contents
 * (its only child), it may lay other controls around them.
 */
public interface IEditorLayout {

    void activate(Composite parent);

    void deactivate(Composite parent);

    /**
     * @return the layout of the composite while active, or <code>null</code> to keep the one set
     *         by activate
     */
    Layout getSWTLayout();

}
