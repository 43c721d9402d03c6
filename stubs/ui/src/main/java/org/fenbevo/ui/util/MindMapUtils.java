// Host stand-in: the static helpers of the host's mind-map UI.
package org.fenbevo.ui.util;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISheetComponent;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.mindmap.ICacheManager;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.ITopicPart;

public class MindMapUtils {

    private MindMapUtils() {
    }

    /**
     * @return the command stack of an editor open on the workbook, or <code>null</code> when no
     *         editor has it open
     */
    public static ICommandStack getCommandStack(IWorkbook workbook) {
        if (workbook == null || !PlatformUI.isWorkbenchRunning())
            return null;
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IEditorReference reference : page.getEditorReferences()) {
                    IEditorPart editor = reference.getEditor(false);
                    if (editor != null && editor.getAdapter(IWorkbook.class) == workbook) {
                        ICommandStack commandStack = editor.getAdapter(ICommandStack.class);
                        if (commandStack != null)
                            return commandStack;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the value of the key from the part's cache.
     * 
     * @return the value that was kept, or <code>null</code>
     */
    public static Object flushCache(ITopicPart part, String key) {
        ICacheManager cacheManager = part.getAdapter(ICacheManager.class);
        return cacheManager == null ? null : cacheManager.flushCache(key);
    }

    public static boolean isSingleTopic(ISelection selection) {
        return selection instanceof IStructuredSelection
                && ((IStructuredSelection) selection).size() == 1
                && ((IStructuredSelection) selection).getFirstElement() instanceof ITopic;
    }

    /**
     * Whether the selection holds elements whose property the viewer can change: for
     * "topicFolded", topics with subtopics.
     */
    public static boolean isPropertyModifiable(ISelection selection, String property,
            IGraphicalViewer viewer) {
        if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
            return false;
        for (Object element : ((IStructuredSelection) selection).toList()) {
            if (!(element instanceof ITopic))
                return false;
            if ("topicFolded".equals(property) //$NON-NLS-1$
                    && !((ITopic) element).hasChildren(ITopic.ATTACHED))
                return false;
        }
        return true;
    }

    /**
     * Whether the selection holds an element of the type ("org.fenbevo.ui.sheet",
     * "org.fenbevo.ui.topic").
     */
    public static boolean hasSuchElements(ISelection selection, String type) {
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toList()) {
                if (type.equals(getType(element)))
                    return true;
            }
        }
        return false;
    }

    private static String getType(Object element) {
        if (element instanceof ISheet)
            return "org.fenbevo.ui.sheet"; //$NON-NLS-1$
        if (element instanceof ITopic)
            return "org.fenbevo.ui.topic"; //$NON-NLS-1$
        return null;
    }

    public static boolean hasCentralTopic(ISelection selection, IGraphicalViewer viewer) {
        ITopic central = getCentralTopic(viewer);
        return central != null && selection instanceof IStructuredSelection
                && ((IStructuredSelection) selection).toList().contains(central);
    }

    /**
     * The topic at the centre of the viewer: its mind map's central topic, or its sheet's root.
     */
    public static ITopic getCentralTopic(IViewer viewer) {
        Object input = viewer == null ? null : viewer.getInput();
        if (input instanceof IMindMap)
            return ((IMindMap) input).getCentralTopic();
        return input instanceof ISheet ? ((ISheet) input).getRootTopic() : null;
    }

    /**
     * The summary of the parent topic whose summary topic this is, or null.
     */
    public static ISummary findSummaryBySummaryTopic(ITopic topic) {
        ITopic parent = topic.getParent();
        if (parent != null) {
            for (ISummary summary : parent.getSummaries()) {
                if (summary.getTopic() == topic)
                    return summary;
            }
        }
        return null;
    }

    /**
     * The sheet of a sheet or of an element on one, or null.
     */
    public static ISheet findSheet(Object element) {
        if (element instanceof ISheet)
            return (ISheet) element;
        return element instanceof ISheetComponent ? ((ISheetComponent) element).getOwnedSheet()
                : null;
    }

    /**
     * @return the style family of the element in the mind map: "map", "boundary", "summary",
     *         "relationship", "centralTopic", for the central topic's children "mainTopic",
     *         "calloutTopic", "floatingTopic" or "summaryTopic" by their type, else "subTopic";
     *         <code>null</code> for other elements
     */
    public static String getFamily(IStyled element, IMindMap mindMap) {
        if (element instanceof ISheet)
            return "map"; //$NON-NLS-1$
        if (element instanceof IBoundary)
            return "boundary"; //$NON-NLS-1$
        if (element instanceof ISummary)
            return "summary"; //$NON-NLS-1$
        if (element instanceof IRelationship)
            return "relationship"; //$NON-NLS-1$
        if (!(element instanceof ITopic))
            return null;
        ITopic topic = (ITopic) element;
        ITopic central = mindMap.getCentralTopic();
        if (topic.equals(central))
            return "centralTopic"; //$NON-NLS-1$
        if (central.equals(topic.getParent())) {
            String type = topic.getType();
            if (ITopic.ATTACHED.equals(type))
                return "mainTopic"; //$NON-NLS-1$
            if ("callout".equals(type)) //$NON-NLS-1$
                return "calloutTopic"; //$NON-NLS-1$
            if (ITopic.DETACHED.equals(type))
                return "floatingTopic"; //$NON-NLS-1$
            if (ITopic.SUMMARY.equals(type))
                return "summaryTopic"; //$NON-NLS-1$
        }
        return "subTopic"; //$NON-NLS-1$
    }

    /**
     * The text as a file name: the characters that file systems refuse become '_'.
     */
    public static String trimFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
