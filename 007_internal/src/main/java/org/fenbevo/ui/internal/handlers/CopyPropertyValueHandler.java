/*
 * Copies the value of one selected property to the system clipboard as text. execute reads the
 * selection from the provider given at construction, or from the command event when none was
 * given, and takes the first IPropertyEditingEntry in it. That entry is adapted to a property
 * source and a descriptor, and the value is looked up by the descriptor's id. A missing value is
 * stored as the marker string that PastePropertyValueHandler turns back into null, so the two
 * handlers form a round trip.
 */
package org.fenbevo.ui.internal.handlers;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.properties.IPropertyDescriptor;
import org.fenbevo.ui.properties.IPropertyEditingEntry;
import org.fenbevo.ui.properties.IPropertySource;

public class CopyPropertyValueHandler extends AbstractHandler {

    /**
     * When null, each execution falls back to the event's current selection instead of a fixed
     * provider.
     */
    private ISelectionProvider activeProvider;

    public CopyPropertyValueHandler() {
        this(null);
    }

    public CopyPropertyValueHandler(ISelectionProvider provider) {
        this.activeProvider = provider;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        copyPropertyValue(event);
        return null;
    }

    private void copyPropertyValue(ExecutionEvent event) {
        ISelection selection = activeProvider == null
                ? HandlerUtil.getCurrentSelection(event)
                : activeProvider.getSelection();
        if (selection != null && selection instanceof IStructuredSelection) {
            Iterator it = ((IStructuredSelection) selection).toList()
                    .iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Only the first matching entry is copied and later ones are ignored; a selection
                // with no such entry, or one that is not structured, does nothing.
                if (obj instanceof IPropertyEditingEntry) {
                    copyValueFromEntry((IPropertyEditingEntry) obj);
                    return;
                }
            }
        }
    }

    private void copyValueFromEntry(IPropertyEditingEntry entry) {
        IPropertySource propertySource = (IPropertySource) entry
                .getAdapter(IPropertySource.class);
        IPropertyDescriptor pd = (IPropertyDescriptor) entry
                .getAdapter(IPropertyDescriptor.class);
        if (propertySource == null || pd == null)
            return;

        // Both adapters are needed because the descriptor supplies the id and the source supplies
        // the value for that id.
        Object value = propertySource.getPropertyValue(pd.getId());
        // a missing value is copied as a marker string
        if (value == null)
            value = "__default__"; //$NON-NLS-1$
        // Non-string values are skipped, and the clipboard keeps whatever it held before.
        if (value instanceof String) {
            // Display.getCurrent() is only non-null on the UI thread, so this must run there. The
            // clipboard is disposed right after writing to release its native resources.
            Clipboard clipboard = new Clipboard(Display.getCurrent());
            clipboard.setContents(new Object[] { value },
                    new Transfer[] { TextTransfer.getInstance() });
            clipboard.dispose();
        }
    }

}
