// Host stand-in: the host's start of a presentation of a map editor (package
// org.fenbevo.ui.internal.e4handlers of org.fenbevo.ui), built into the presentation bundle whose
// window it opens.
package org.fenbevo.ui.internal.e4handlers;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.ui.internal.presentation.ShowPresentationActionDelegate;

public class StartPresentationHandler {

    /**
     * Runs the presentation plug-in's show action on the editor: behind the licence check, the
     * presentation window on the editor's pages.
     */
    public static void execute(Shell shell, IEditorPart editor) {
        ShowPresentationActionDelegate delegate = new ShowPresentationActionDelegate();
        delegate.setActiveEditor(null, editor);
        delegate.run(null);
    }

}
