// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import java.net.URI;

import org.eclipse.ui.IMemento;

public interface IWorkbookRefFactory {

    /**
     * @return the ref for the URI, or null when the factory cannot keep it
     */
    IWorkbookRef createWorkbookRef(URI uri, IMemento state);

}
