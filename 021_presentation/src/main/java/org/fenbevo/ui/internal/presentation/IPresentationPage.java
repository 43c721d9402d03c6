package org.fenbevo.ui.internal.presentation;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * A page of a presentation window: a viewer that shows a mind map full screen.
 */
public interface IPresentationPage {

    void createControl(Composite parent);

    Control getControl();

    IGraphicalViewer getViewer();

    IMindMap getInput();

    void dispose();

}
