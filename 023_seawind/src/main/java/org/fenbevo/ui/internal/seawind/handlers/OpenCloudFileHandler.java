/*
 * Opens a cloud workbook in the mind map editor from a URI passed as a command parameter. run
 * turns the URI into a workbook reference through the Seawind library and checks that the workbook
 * exists. If it is missing, a one-button warning dialog is shown; otherwise an editor input is
 * built and opened in the window's active page. The handler reports itself as always enabled.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.net.URI;

import javax.inject.Named;

import org.eclipse.core.runtime.Assert;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.mindmap.MindMapUI;

@SuppressWarnings("restriction")
public class OpenCloudFileHandler {

    /**
     * Name under which the command parameter holding the URI string is injected into run.
     */
    private static final String KEY_COMMAND_PARAMTER_URI = "org.fenbevo.ui.seawind.commandparameter.openCloudFile.uri";

    @Execute
    public void run(IWorkbenchWindow window,
            @Named(KEY_COMMAND_PARAMTER_URI) String uri) {
        // An absent or empty URI ends the command quietly, with no dialog.
        if (uri == null || "".equals(uri))
            return;
        SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
        IWorkbookRef workbookRef = library
                .createWorkbookRef(URI.create(uri), null, true);
        // The cast below relies on the library returning a SeawindWorkbookRef; any other type
        // fails this assertion.
        Assert.isTrue(workbookRef instanceof SeawindWorkbookRef);
        SeawindWorkbookRef swRef = (SeawindWorkbookRef) workbookRef;
        // A missing workbook gets a warning, and the method stops before any editor input is
        // built.
        if (!swRef.exists()) {
            showMessageDialog(SeawindMessages.OpenCloudFileHandler_Dialog_Message);
            return;
        }
        IWorkbenchPage page = window.getActivePage();
        Assert.isTrue(page != null);
        IEditorInput editorInput = MindMapUI.getEditorInputFactory()
                .createEditorInput(workbookRef);
        Assert.isTrue(editorInput != null);
        try {
            page.openEditor(editorInput, "org.fenbevo.ui.MindMapEditor");
        } catch (PartInitException e) {
            SeawindUIPlugin.log(getClass().getName() + "-->openEditor");
            e.printStackTrace();
        }
    }

    private void showMessageDialog(String message) {
        int i = 0;
        String[] labels = new String[1];
        // The only button label goes in slot 0, which the dialog below makes the default button.
        labels[i++] = SeawindMessages.OpenCloudFileHandler_Dialog_Button_Label;
        // The dialog is built with a null parent shell and no title image.
        MessageDialog dialog = new MessageDialog(null,
                SeawindMessages.OpenCloudFileHandler_Dialog_Title, null,
                message, MessageDialog.WARNING, labels, 0);
        dialog.open();
    }

    @CanExecute
    public boolean canExecute() {
        return true;
    }
}
