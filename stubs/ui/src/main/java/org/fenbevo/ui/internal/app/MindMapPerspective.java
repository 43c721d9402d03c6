// Host stand-in: the program's perspective, the editor area with a part stack on its right.
package org.fenbevo.ui.internal.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class MindMapPerspective implements IPerspectiveFactory {

    /**
     * The stack on the editor area's right where model parts are shown (see
     * org.fenbevo.ui.command.showModelPart).
     */
    public static final String RIGHT_STACK_ID = "org.fenbevo.ui.stack.right"; //$NON-NLS-1$

    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);
        layout.createPlaceholderFolder(RIGHT_STACK_ID, IPageLayout.RIGHT, 0.7f,
                layout.getEditorArea());
    }

}
