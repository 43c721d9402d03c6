// Host stand-in: the helpers of the host's rich text.
package org.fenbevo.ui.richtext;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public class RichTextUtils {

    /**
     * The colour of text that sets none.
     */
    public static final Color DEFAULT_FOREGROUND = ColorConstants.black;

    private RichTextUtils() {
    }

}
