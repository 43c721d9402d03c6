/*
 * Duplicates the first selected cloud map into a new workbook named from the source name. A new
 * URI and ref are created in the library first, then a forked, cancellable progress run opens the
 * source, imports it into the new ref, stamps the copy's modification time and closes the source.
 * Cancellation ends the command quietly, and other failures surface as an ExecutionException.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.seawind.internal.core.SeawindWorkbook;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.URIUtils;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public class DuplicateCloudMapHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The checked variant throws ExecutionException when there is no active window, which is
        // needed here to run the progress operation.
        IWorkbenchWindow window = HandlerUtil
                .getActiveWorkbenchWindowChecked(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            // Only the first element is used; it must pass the Seawind workbook-ref test before it
            // is cast, otherwise the command does nothing.
            Object element = ((IStructuredSelection) selection)
                    .getFirstElement();
            if (URIUtils.isSeawindWorkbookRef(element)) {
                duplicateSeawindWorkbookRef(window, (IWorkbookRef) element);
            }
        }
        return null;
    }

    private void duplicateSeawindWorkbookRef(IWorkbenchWindow window,
            final IWorkbookRef sourceWorkbookRef) throws ExecutionException {
        String sourceName = sourceWorkbookRef.getName();
        String newName = NLS.bind(
                SeawindMessages.DuplicatedWorkbookName_withOldWorkbookName,
                sourceName);
        SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
        URI newWorkbookURI = library.createNewWorkbookRefURI(newName, false);
        // Assert.isTrue throws an AssertionFailedException when the library returns no ref,
        // stopping before any progress run starts.
        IWorkbookRef newWorkbookRef = library.createWorkbookRef(newWorkbookURI,
                null, false);
        Assert.isTrue(newWorkbookRef != null);
        try {
            // fork = true runs the work outside the UI thread and cancelable = true lets the user
            // cancel the progress dialog.
            window.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    // 100 work units: 39 for opening, 60 for importing and a final 1 reserved for
                    // closing.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
                    // Open sits outside the try, so the source is closed only once open has
                    // returned.
                    sourceWorkbookRef.open(subMonitor.newChild(39));
                    try {
                        // After the import, the copy's modification time is set to the current
                        // time in milliseconds through its SeawindWorkbook adapter.
                        newWorkbookRef.importFrom(subMonitor.newChild(60),
                                sourceWorkbookRef);
                        ((SeawindWorkbook) newWorkbookRef
                                .getAdapter(SeawindWorkbook.class))
                                        .setModificationTime(
                                                System.currentTimeMillis());
                    } finally {
                        // Resetting the remaining work to 1 gives close its tick whether the
                        // import finished or threw partway.
                        subMonitor.setWorkRemaining(1);
                        sourceWorkbookRef.close(subMonitor.newChild(1));
                    }
                }
            });
        } catch (InterruptedException e) {
            // canceled by the user
        } catch (InvocationTargetException e) {
            // Unwraps the runnable's exception so the command reports the real cause and message,
            // falling back to the wrapper itself when there is no target.
            Throwable cause = e.getTargetException();
            if (cause == null)
                cause = e;
            throw new ExecutionException(cause.getMessage(), cause);
        }
    }
}
