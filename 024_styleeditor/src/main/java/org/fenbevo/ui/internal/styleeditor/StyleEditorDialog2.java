/*
 * Runs the base style editor dialog with createStyleViewer returning null. When OK is pressed, it
 * records a "Style"/"EditStyle" event with the usage-data collector after the base class has
 * handled OK.
 */
package org.fenbevo.ui.internal.styleeditor;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.core.style.IStyle;

public class StyleEditorDialog2 extends StyleEditorDialog {

    public StyleEditorDialog2(IWorkbenchWindow window, IStyle style) {
        super(window, style);
    }

    @Override
    protected Viewer createStyleViewer(Composite parent) {
        return null;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
        VerifyUI20141031.getUsageDataCollector().trackEvent("Style", "EditStyle"); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
