// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.dashboard.pages;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * What the dashboard offers its pages.
 */
public interface IDashboardContext {

    Object getContextVariable(String name);

    /**
     * Marks a command as one the page handles while it is shown.
     */
    void registerAvailableCommandId(String commandId);

    String getPersistedState(String key);

    void setPersistedState(String key, String value);

    void setSelectionProvider(ISelectionProvider selectionProvider);

    void registerContextMenu(Control control, String menuId);

    IEditorPart openEditor(IEditorInput input, String editorId);

}
