// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.texteditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field floating over a figure, for editing its title in place.
 */
public class FloatingTextEditor {

    private final Text text;

    public FloatingTextEditor(Composite parent) {
        text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    }

    public Text getTextWidget() {
        return text;
    }

}
