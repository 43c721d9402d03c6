// Host stand-in: the static helpers of the host's mind-map UI.
package org.fenbevo.ui.util;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.mindmap.ICacheManager;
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

}
