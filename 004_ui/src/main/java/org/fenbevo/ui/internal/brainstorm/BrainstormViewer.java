/*
 * A mind map viewer that owns an action registry, reachable through
 * getAdapter(IActionRegistry.class). It passes its current selection to each ISelectionAction in
 * that registry whenever the selection changes or updateActions is called.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.fenbevo.gef.ui.actions.ActionRegistry;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;

/**
 * The map viewer of the brainstorm window. It keeps the window's actions (adapter
 * IActionRegistry) and hands every new selection to those that follow it.
 */
public class BrainstormViewer extends MindMapViewer {

    public static final Object LAYER_MENU = "menu layer"; //$NON-NLS-1$

    private final IActionRegistry actionRegistry = new ActionRegistry();

    public BrainstormViewer() {
        addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateActions();
            }
        });
    }

    /**
     * Runs on every selection change, and is also called directly once actions are registered, so
     * selection-dependent actions are set before the first change.
     */
    public void updateActions() {
        for (IAction action : actionRegistry.getActions()) {
            if (action instanceof ISelectionAction)
                ((ISelectionAction) action).setSelection(getSelection());
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only this adapter type is answered here; all others go to the base viewer.
        if (adapter == IActionRegistry.class)
            return adapter.cast(actionRegistry);
        return super.getAdapter(adapter);
    }

}
