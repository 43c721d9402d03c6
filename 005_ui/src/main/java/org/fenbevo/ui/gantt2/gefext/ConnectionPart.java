/*
 * Edit part for a connection between two node parts. Setting a source or target node stores it and
 * then asks that node for an anchor, which is pushed into the part's figure. The anchor refresh
 * only has an effect when the figure implements IConnection, so a subclass must supply such a
 * figure through createFigure. When no node is set, or the node offers no anchor, a shared
 * fallback anchor is used, so this class never hands the figure a null anchor.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.fenbevo.gef.draw2d.AbstractAnchor;
import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.ui.mindmap.IConnectionPart;
import org.fenbevo.ui.mindmap.INodePart;

public class ConnectionPart extends GraphicalEditPart implements
        IConnectionPart {

    private static final PrecisionPoint DEFAULT_LOCATION = new PrecisionPoint();

    /**
     * Fallback anchor that ignores the reference point and angle and returns one shared location.
     * It is used whenever a real node anchor is missing.
     */
    private static final IAnchor DEFAULT_ANCHOR = new AbstractAnchor() {
        public PrecisionPoint getLocation(double refx, double refy,
                double localTheta) {
            return DEFAULT_LOCATION;
        }
    };

    private INodePart sourceNode = null;

    private INodePart targetNode = null;

    public ConnectionPart() {
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.ui.mindmap.IConnectionPart#getSourceNode()
     */
    public INodePart getSourceNode() {
        return sourceNode;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.ui.mindmap.IConnectionPart#getTargetNode()
     */
    public INodePart getTargetNode() {
        return targetNode;
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.ui.mindmap.IConnectionPart#setSourceNode
     * (org.fenbevo.ui.mindmap.INodePart)
     */
    public void setSourceNode(INodePart node) {
        // Setting the same node again does nothing, so the hook and the anchor refresh run only on
        // an actual change.
        if (node == sourceNode)
            return;
        INodePart oldNode = sourceNode;
        sourceNode = node;
        sourceNodeChanged(sourceNode, oldNode);
    }

    /**
     * a hook method by
     * {@link #setSourceNode(org.fenbevo.ui.mindmap.INodePart)} .
     */
    protected void sourceNodeChanged(INodePart node, INodePart oldNode) {
        refreshSourceAnchor();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.ui.mindmap.IConnectionPart#setTargetNode
     * (org.fenbevo.ui.mindmap.INodePart)
     */
    public void setTargetNode(INodePart node) {
        if (node == targetNode)
            return;
        INodePart oldNode = targetNode;
        targetNode = node;
        targetNodeChanged(node, oldNode);
    }

    protected void targetNodeChanged(INodePart node, INodePart oldNode) {
        refreshTargetAnchor();
    }

    protected void refreshSourceAnchor() {
        // getFigure() creates the figure on first use. A figure that is not an IConnection has no
        // anchors, so nothing is set.
        if (!(getFigure() instanceof IConnection))
            return;
        IAnchor sourceAnchor = null;
        if (getSourceNode() != null)
            sourceAnchor = getSourceNode().getSourceAnchor(this);
        if (sourceAnchor == null)
            sourceAnchor = DEFAULT_ANCHOR;
        ((IConnection) getFigure()).setSourceAnchor(sourceAnchor);
    }

    protected void refreshTargetAnchor() {
        if (!(getFigure() instanceof IConnection))
            return;
        IAnchor targetAnchor = null;
        if (getTargetNode() != null)
            targetAnchor = getTargetNode().getTargetAnchor(this);
        if (targetAnchor == null)
            targetAnchor = DEFAULT_ANCHOR;
        ((IConnection) getFigure()).setTargetAnchor(targetAnchor);
    }

}
