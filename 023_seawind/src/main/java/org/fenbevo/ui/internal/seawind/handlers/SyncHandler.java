/*
 * Each time the command is invoked, calls sync on the shared Seawind library, ignores the event's
 * contents and returns null.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class SyncHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        SeawindUIPlugin.getSeawindLibrary().sync();
        return null;
    }

}
