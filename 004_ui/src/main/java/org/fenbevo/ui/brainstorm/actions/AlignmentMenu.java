/*
 * Submenu that rebuilds six alignment actions each time it opens: three horizontal and three
 * vertical, split by a separator. Each action sends an "align" request to the viewer's edit
 * domain, with its alignment value as the "alignment" parameter. Every inner action reads its
 * viewer from the enclosing menu.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.ui.internal.MindMapMessages;

public class AlignmentMenu extends MenuManager {

    private IGraphicalViewer viewer;

    public AlignmentMenu(IGraphicalViewer viewer) {
        super(MindMapMessages.AlignmentMenu, "org.fenbevo.ui.brainstorm.alignment"); //$NON-NLS-1$
        this.viewer = viewer;
        // Together with the listener below, this empties the menu and refills it on every show, so
        // new action instances are created each time rather than kept.
        setRemoveAllWhenShown(true);
        addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                AlignmentMenu.this.fillMenu();
            }
        });
    }

    // alignment values: 1 left, 2 center, 4 right, 8 top, 16 middle, 32 bottom
    private void fillMenu() {
        add(new AlignmentAction(1));
        add(new AlignmentAction(2));
        add(new AlignmentAction(4));
        // Separates the horizontal group (1, 2, 4) from the vertical group (8, 16, 32).
        add(new Separator());
        add(new AlignmentAction(8));
        add(new AlignmentAction(16));
        add(new AlignmentAction(32));
    }

    private class AlignmentAction extends Action {

        private int alignment;

        /**
         * Any value other than the six handled leaves the id and text unset, but run still sends
         * that value.
         */
        public AlignmentAction(int alignment) {
            this.alignment = alignment;
            switch (alignment) {
            case 1:
                setId("org.fenbevo.ui.align_left"); //$NON-NLS-1$
                setText(MindMapMessages.AlignLeft_text);
                break;
            case 2:
                setId("org.fenbevo.ui.align_center"); //$NON-NLS-1$
                setText(MindMapMessages.AlignCenter_text);
                break;
            case 4:
                setId("org.fenbevo.ui.align_right"); //$NON-NLS-1$
                setText(MindMapMessages.AlignRight_text);
                break;
            case 8:
                setId("org.fenbevo.ui.align_top"); //$NON-NLS-1$
                setText(MindMapMessages.AlignTop_text);
                break;
            case 16:
                setId("org.fenbevo.ui.align_middle"); //$NON-NLS-1$
                setText(MindMapMessages.AlignMiddle_text);
                break;
            case 32:
                setId("org.fenbevo.ui.align_bottom"); //$NON-NLS-1$
                setText(MindMapMessages.AlignBottom_text);
                break;
            default:
                break;
            }
        }

        public void run() {
            if (viewer == null)
                return;

            // The request is built before the domain check; if the domain is null, nothing is
            // sent.
            Request request = new Request("align") //$NON-NLS-1$
                    .setViewer(viewer);
            // For example, the Align Middle entry sends 16.
            request.setParameter("alignment", //$NON-NLS-1$
                    alignment);

            EditDomain domain = viewer.getEditDomain();
            if (domain == null)
                return;
            domain.handleRequest(request);
        }

    }

}
