/*
 * Action that opens a notes popup for the selected topic instead of sending a request to the edit
 * domain. run maps the first selected element to its topic part in the viewer, then opens the
 * popup in the active workbench window. It stops quietly if the viewer, the part or the window is
 * missing. Enablement uses the same single-topic test as the label action.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.internal.notes.NotesPopup;
import org.fenbevo.ui.mindmap.ITopicPart;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

public class EditTopicNotesAction extends Action implements ISelectionAction {

    private IGraphicalViewer viewer;

    public EditTopicNotesAction(IGraphicalViewer viewer) {
        this.viewer = viewer;
        setId(MindMapActionFactory.EDIT_NOTES.getId());
        setText(MindMapMessages.EditNotes_text);
        setImageDescriptor(MindMapUI.getImages().get("notes.gif", true)); //$NON-NLS-1$
        setDisabledImageDescriptor(
                MindMapUI.getImages().get("notes.gif", false)); //$NON-NLS-1$
        setActionDefinitionId("org.fenbevo.ui.command.editNotes"); //$NON-NLS-1$
    }

    public void run() {
        if (viewer == null)
            return;

        // The part is looked up before the window, so a selection with no topic part returns
        // without touching the workbench.
        ITopicPart part = getSelectionTopicPart();
        if (part == null)
            return;

        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (window == null)
            return;

        // The popup receives the part itself, not the model element, and opens right away; nothing
        // here keeps a reference to it.
        NotesPopup popup = new NotesPopup(window, part, true, false);
        popup.open();
    }

    /**
     * Only the first element counts. findPart maps it to the viewer's part, and anything that is
     * not a topic part, including an empty selection, gives null.
     */
    private ITopicPart getSelectionTopicPart() {
        ISelection selection = viewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            Object el = ((IStructuredSelection) selection).getFirstElement();
            IPart part = viewer.findPart(el);
            if (part instanceof ITopicPart)
                return (ITopicPart) part;
        }
        return null;
    }

    public void setSelection(ISelection selection) {
        setEnabled(MindMapUtils.isSingleTopic(selection));
    }

}
