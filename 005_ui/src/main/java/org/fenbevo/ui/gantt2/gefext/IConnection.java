package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.draw2d.IAnchor;

/**
 * A figure drawn between two anchors along the path its router gives.
 */
public interface IConnection extends IFigure {

    IAnchor getSourceAnchor();

    IAnchor getTargetAnchor();

    void setSourceAnchor(IAnchor anchor);

    void setTargetAnchor(IAnchor anchor);

    void setConnectionRouter(IConnectionRouter router);

    IConnectionRouter getConnectionRouter();

}
