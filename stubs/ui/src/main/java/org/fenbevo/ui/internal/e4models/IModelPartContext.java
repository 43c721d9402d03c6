// Host stand-in: the context that a model part gives its pages.
package org.fenbevo.ui.internal.e4models;

import org.eclipse.swt.widgets.Control;

/**
 * What a page of a model part can ask of the part. Pages get it injected.
 */
public interface IModelPartContext {

    /**
     * Gives the control a context menu filled from the contributions to "popup:" + the menu id.
     */
    void registerContextMenu(Control control, String menuId);

}
