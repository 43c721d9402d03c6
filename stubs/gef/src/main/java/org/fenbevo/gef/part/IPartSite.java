// Host stand-in: the part site of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;

/**
 * Where a part lives: its viewer, reached through its root part. Every getter gives null while
 * the part is not under a root part that is in a viewer.
 */
public interface IPartSite {

    IViewer getViewer();

    IRootPart getRoot();

    EditDomain getDomain();

    Control getViewerControl();

    Shell getShell();

}
