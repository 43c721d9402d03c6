// Host stand-in: the part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.status.IPartStatus;

/**
 * Shows one model object in a viewer. Parts form a tree under the viewer's root part.
 * <p>
 * Life cycle: setParent, then addNotify (the part registers its model and builds its children),
 * then getStatus().activate(); removal runs the reverse: deactivate, removeNotify, setParent(null).
 */
public interface IPart extends IAdaptable {

    Object getModel();

    IPart getParent();

    void setParent(IPart parent);

    List<IPart> getChildren();

    IPartSite getSite();

    IPartStatus getStatus();

    void addNotify();

    void removeNotify();

    /**
     * Brings the child parts in line with the model's children.
     */
    void refresh();

    /**
     * Brings the part's own view in line with its model.
     */
    void update();

    /**
     * True when the part has an edit policy for the role.
     */
    boolean hasRole(String role);

    /**
     * Gives the request to the edit policy of the role, if that policy understands it.
     */
    void handleRequest(Request request, String role);

}
