/*
 * Draws a wide, semi-transparent copy of a host path shape, with its own arrow, as a selection
 * highlight. Listening to the host's "outline path" property keeps this shape's path equal to the
 * host's whenever it changes.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.fenbevo.ui.gantt2.gefext.IPathShape;
import org.fenbevo.ui.gantt2.gefext.PathShape;

public class DependencySelectionShape extends PathShape implements
        PropertyChangeListener {

    private IPathShape host;

    public DependencySelectionShape(IPathShape host, Color color) {
        setHost(host);
        setForegroundColor(color);
        // Alpha 170 on SWT's 0–255 scale lets the host line show through the 5-pixel highlight.
        setAlpha(170);
        setLineWidthFloat(5);
        setLineJoin(SWT.JOIN_ROUND);
        setFill(false);
        setOutline(true);
        DependencyArrowDecoration arrow = new DependencyArrowDecoration();
        arrow.setForegroundColor(color);
        arrow.setHost(this);
        add(arrow);
    }

    /**
     * Returning early on the same host keeps the path listener from being registered twice.
     */
    public void setHost(IPathShape host) {
        if (host == this.host)
            return;

        IPathShape oldHost = getHost();
        this.host = host;
        hostChanged(host, oldHost);
    }

    /**
     * Moves the path listener from the old host to the new one. When there is no host, the shape
     * falls back to DEFAULT_PATH_DATA.
     */
    protected void hostChanged(IPathShape newHost, IPathShape oldHost) {
        if (oldHost != null) {
            oldHost.removePropertyChangeListener("outline path", this);
        }
        if (newHost != null) {
            newHost.addPropertyChangeListener("outline path", this);
        }

        if (newHost != null) {
            setOutlinePath(newHost.getOutlinePath());
        } else {
            setOutlinePath(DEFAULT_PATH_DATA);
        }
    }

    public IPathShape getHost() {
        return host;
    }

    /**
     * Events come only from the current host, since the listener is removed whenever the host
     * changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        setOutlinePath(getHost().getOutlinePath());
    }

}
