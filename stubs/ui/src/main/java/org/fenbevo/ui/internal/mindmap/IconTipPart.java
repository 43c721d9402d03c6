// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.mindmap;

import org.eclipse.jface.action.IAction;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.ui.mindmap.IIconTipPart;

/**
 * An icon on a topic that runs its action when clicked (the stand-in's topics show none).
 */
public abstract class IconTipPart extends GraphicalEditPart implements IIconTipPart {

    private IAction action;

    public void setAction(IAction action) {
        this.action = action;
    }

}
