/*
 * Node edit part that records the connection parts leaving and entering it and answers anchor
 * requests for them. A single ChopBoxAnchor on the main figure is created on first request. It is
 * handed to every source and target connection alike, whichever connection asks.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.gef.draw2d.ChopBoxAnchor;
import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.ui.mindmap.IConnectionPart;
import org.fenbevo.ui.mindmap.INodePart;

public class NodePart extends GraphicalEditPart implements INodePart {

    /**
     * getSourceConnections returns this live list directly, so callers see and can change it.
     * Adding allows duplicates, and removing drops only the first match.
     */
    private List<IConnectionPart> sourceConnections = new ArrayList<IConnectionPart>();

    private List<IConnectionPart> targetConnections = new ArrayList<IConnectionPart>();

    private IAnchor defaultAnchor = null;

    public NodePart() {
    }

    public void addSourceConnection(IConnectionPart connection) {
        sourceConnections.add(connection);
    }

    public void addTargetConnection(IConnectionPart connection) {
        targetConnections.add(connection);
    }

    protected IAnchor getDefaultAnchor() {
        // The anchor is created once and cached, so it stays bound to whatever getMainFigure
        // returned at the first anchor request.
        if (defaultAnchor == null) {
            defaultAnchor = createDefaultAnchor();
        }
        return defaultAnchor;
    }

    protected IAnchor createDefaultAnchor() {
        return new ChopBoxAnchor(getMainFigure());
    }

    public IAnchor getSourceAnchor(IGraphicalPart connection) {
        return getDefaultAnchor();
    }

    public List<IConnectionPart> getSourceConnections() {
        return sourceConnections;
    }

    public IAnchor getTargetAnchor(IGraphicalPart connection) {
        return getDefaultAnchor();
    }

    public List<IConnectionPart> getTargetConnections() {
        return targetConnections;
    }

    public void removeSourceConnection(IConnectionPart connection) {
        sourceConnections.remove(connection);
    }

    public void removeTargetConnection(IConnectionPart connection) {
        targetConnections.remove(connection);
    }

}
