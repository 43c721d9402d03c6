// Host stand-in: a part that connections of the host's mind-map viewers end on.
package org.fenbevo.ui.mindmap;

import java.util.List;

import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Keeps the connections that leave it (source) and reach it (target) and gives them anchors.
 */
public interface INodePart extends IGraphicalPart {

    void addSourceConnection(IConnectionPart connection);

    void removeSourceConnection(IConnectionPart connection);

    void addTargetConnection(IConnectionPart connection);

    void removeTargetConnection(IConnectionPart connection);

    List<IConnectionPart> getSourceConnections();

    List<IConnectionPart> getTargetConnections();

    IAnchor getSourceAnchor(IGraphicalPart connection);

    IAnchor getTargetAnchor(IGraphicalPart connection);

}
