/*
 * Pastes clipboard text into the value of one selected property. The selection comes from the
 * provider given at construction or, when none was given, from the command event. The first
 * IPropertyEditingEntry in it is adapted to a property source and a descriptor, and the clipboard
 * text is written to the property with that descriptor's id. The marker string that
 * CopyPropertyValueHandler writes for a missing value is turned back into null here.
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.properties.IPropertyDescriptor;
import org.fenbevo.ui.properties.IPropertyEditingEntry;
import org.fenbevo.ui.properties.IPropertySource;

public class PastePropertyValueHandler extends AbstractHandler {

    /**
     * When null, each execution falls back to the event's current selection instead of a fixed
     * provider.
     */
    private ISelectionProvider activeProvider;

    public PastePropertyValueHandler() {
        this(null);
    }

    public PastePropertyValueHandler(ISelectionProvider provider) {
        this.activeProvider = provider;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        pastePropertyValue(event);
        return null;
    }

    private void pastePropertyValue(ExecutionEvent event) {
        ISelection selection = activeProvider == null
                ? HandlerUtil.getCurrentSelection(event)
                : activeProvider.getSelection();
        if (selection != null && selection instanceof IStructuredSelection) {
            Iterator it = ((IStructuredSelection) selection).toList()
                    .iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Only the first matching entry receives the value. A selection with no such entry
                // leaves all properties unchanged.
                if (obj instanceof IPropertyEditingEntry) {
                    pasteValueToEntry((IPropertyEditingEntry) obj);
                    return;
                }
            }
        }
    }

    private void pasteValueToEntry(IPropertyEditingEntry entry) {
        IPropertySource propertySource = (IPropertySource) entry
                .getAdapter(IPropertySource.class);
        IPropertyDescriptor pd = (IPropertyDescriptor) entry
                .getAdapter(IPropertyDescriptor.class);
        if (propertySource == null || pd == null)
            return;

        // This must run on the UI thread because Display.getCurrent() is null elsewhere. The
        // clipboard can be disposed before the value is used because the string has already been
        // read.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        Object value = clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        // An empty clipboard, or one without text, leaves the property untouched.
        if (value == null || !(value instanceof String))
            return;
        // Passes null, the same value CopyPropertyValueHandler found when it wrote the marker, so
        // copying and pasting a property with no value carries that state over.
        if ("__default__".equals(value)) //$NON-NLS-1$
            value = null;
        propertySource.setPropertyValue(pd.getId(), value);
    }

}
