/*
 * Editor action that merges another open mind map into the active editor's current page.
 * setActiveEditor tracks the editor, and run passes merge to VerifyUI20141031.runAction20141031 as
 * a Runnable. merge resolves the page, command stack and target map, asks MapChooseDialog for a
 * source, then drives MergeCommandBuilder while capturing its log text, which MergeOutputDialog
 * displays.
 */
package org.fenbevo.ui.internal.mindmap.merging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.mindmap.IMindMap;

@Deprecated
public class MergeActionDelegate implements IEditorActionDelegate {

    /**
     * Null whenever the active editor is not an IGraphicalEditor, which makes merge do nothing.
     */
    private IGraphicalEditor sourceEditor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor) {
            sourceEditor = (IGraphicalEditor) targetEditor;
        } else {
            sourceEditor = null;
        }
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(null, MergeMessages.MergeAction_name, 7, new Runnable() {

            public void run() {
                merge();
            }
        }, null);
    }

    /**
     * Each missing piece (editor, active page, command stack, mind map adapter) ends the action
     * silently, with no dialog shown.
     */
    private void merge() {
        if (sourceEditor == null)
            return;

        IGraphicalEditorPage page = sourceEditor.getActivePageInstance();
        if (page == null)
            return;

        ICommandStack commandStack = sourceEditor.getCommandStack();
        if (commandStack == null)
            return;

        IMindMap targetMap = (IMindMap) page.getAdapter(IMindMap.class);
        if (targetMap == null)
            return;

        MapChooseDialog dialog = new MapChooseDialog(sourceEditor.getSite()
                .getShell(), sourceEditor.getSite().getWorkbenchWindow()
                .getWorkbench(), targetMap);
        int retCode = dialog.open();
        // Cancelling or closing the dialog without OK skips the merge and the output dialog.
        if (retCode != Window.OK)
            return;

        String output = merge(dialog.getSourceMap(), targetMap, commandStack);
        new MergeOutputDialog(sourceEditor.getSite().getShell(), output)
                .open();
    }

    /**
     * Collects the builder's log in memory as UTF-8, falling back to the platform default encoding
     * if UTF-8 is unavailable. If canStart is false, no command is built and the returned text is
     * whatever the builder wrote before that, possibly empty.
     */
    private String merge(IMindMap sourceMap, IMindMap targetMap,
            ICommandStack commandStack) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps;
        try {
            ps = new PrintStream(bytes, false, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            ps = new PrintStream(bytes, false);
        }
        MergeCommandBuilder builder = new MergeCommandBuilder(commandStack,
                sourceMap, targetMap);
        builder.setLabel(MergeMessages.Command_MergeMap);
        builder.setLogHandle(ps);
        if (builder.canStart()) {
            builder.start();
            builder.end();
        }
        // Closing flushes the PrintStream, so all logged text is in the byte buffer before it is
        // decoded.
        ps.close();
        try {
            return bytes.toString("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            return bytes.toString();
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
