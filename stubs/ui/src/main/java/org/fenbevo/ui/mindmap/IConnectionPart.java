// Host stand-in: a connection part of the host's mind-map viewers.
package org.fenbevo.ui.mindmap;

import org.fenbevo.gef.part.IGraphicalPart;

public interface IConnectionPart extends IGraphicalPart {

    INodePart getSourceNode();

    INodePart getTargetNode();

    void setSourceNode(INodePart node);

    void setTargetNode(INodePart node);

}
