package org.fenbevo.ui.internal.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.IContributedContentsView;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * What the mind-map command handlers look up from their execution event.
 */
public class MindMapHandlerUtil {

    /**
     * A source of styles: the command's resource URI parameter.
     */
    private static final int FROM_PARAMETER = 1;

    /**
     * A source of styles: the selection of the styles viewer that the active shell keeps (see
     * StyleEditorDialog), else the current selection.
     */
    private static final int FROM_SELECTION = 2;

    private static final String PARAM_RESOURCE_URI = "org.fenbevo.ui.resource.uri"; //$NON-NLS-1$

    private MindMapHandlerUtil() {
    }

    /**
     * @return the active part when it is an editor, else the editor whose contents the active
     *         part shows, else the active editor; <code>null</code> when there is none
     */
    public static IEditorPart findContributingEditor(ExecutionEvent event) {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if (part instanceof IEditorPart)
            return (IEditorPart) part;
        IContributedContentsView view = Adapters.adapt(part, IContributedContentsView.class);
        if (view != null && view.getContributingPart() instanceof IEditorPart)
            return (IEditorPart) view.getContributingPart();
        return HandlerUtil.getActiveEditor(event);
    }

    /**
     * @return the style or theme of the command's resource URI parameter when it has one, else
     *         the styles and themes of the selection; never <code>null</code>
     */
    public static List<IStyle> findStyles(ExecutionEvent event) {
        return findStyles(event, event.getParameter(PARAM_RESOURCE_URI) != null
                ? FROM_PARAMETER : FROM_SELECTION);
    }

    /**
     * @param sources
     *            1 for the command's resource URI parameter, 2 for the selection, or both
     * @return the one style or theme found in the sources, or <code>null</code> when there is
     *         none or more than one
     */
    public static IStyle findStyle(ExecutionEvent event, int sources) {
        List<IStyle> styles = findStyles(event, sources);
        return styles.size() == 1 ? styles.get(0) : null;
    }

    private static List<IStyle> findStyles(ExecutionEvent event, int sources) {
        List<IStyle> styles = new ArrayList<IStyle>();
        if ((sources & FROM_PARAMETER) != 0) {
            Object resource = MindMapUI.getResourceManager().findResource(
                    event.getParameter(PARAM_RESOURCE_URI));
            if (resource instanceof IStyle)
                styles.add((IStyle) resource);
        }
        if ((sources & FROM_SELECTION) != 0) {
            ISelection selection = HandlerUtil.getCurrentSelection(event);
            Shell shell = HandlerUtil.getActiveShell(event);
            Object viewer = shell == null || shell.isDisposed() ? null
                    : shell.getData(StyleEditorDialog.STYLES_VIEWER_KEY);
            if (viewer instanceof ISelectionProvider)
                selection = ((ISelectionProvider) viewer).getSelection();
            if (selection instanceof IStructuredSelection) {
                for (Object element : ((IStructuredSelection) selection).toList()) {
                    if (element instanceof IStyle)
                        styles.add((IStyle) element);
                }
            }
        }
        return styles;
    }

}
