/*
 * Creates workbook refs for cloud URIs by delegating to the shared library with the URI, the saved
 * memento state and true.
 */
package org.fenbevo.ui.internal.seawind;

import java.net.URI;

import org.eclipse.ui.IMemento;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.mindmap.IWorkbookRefFactory;

public class SeawindWorkbookRefFactory implements IWorkbookRefFactory {

    @Override
    public IWorkbookRef createWorkbookRef(URI uri, IMemento state) {
        return SeawindUIPlugin.getSeawindLibrary().createWorkbookRef(uri, state,
                true);
    }

}
