// Host stand-in: the selection of a colour in the host's palette.
package org.fenbevo.ui.color;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.RGB;

public interface IColorSelection extends ISelection {

    /**
     * The colour, or null for the "none" item.
     */
    RGB getColor();

}
