// Host stand-in: the host's form widget factory, handing on to the Eclipse forms toolkit.
package org.fenbevo.ui.forms;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Makes form widgets (composites, scrolled forms, hyperlinks, labels, buttons) in one look. It
 * owns colours and must be disposed when its widgets are gone.
 */
public class WidgetFactory extends FormToolkit {

    public WidgetFactory(Display display) {
        super(display);
    }

}
