// Host stand-in: the part roles of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps request types to the roles under which parts install their edit policies. It starts with
 * the roles of the requests that the host's mind-map parts answer.
 */
public class PartRoles {

    private final Map<String, String> roles = new HashMap<String, String>();

    public PartRoles() {
        setRole("delete", "deletable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("cut", "deletable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("copy", "deletable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("collapse", "extendable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("extend", "extendable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("collapse all", "extendable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("extend all", "extendable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("actual size", "scalable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("zoom", "scalable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("drill down", "navigable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("edit", "editable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("drop", "drop target role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("create sibling", "creatable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("create child", "creatable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("create before", "creatable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("create parent", "creatable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("paste", "creatable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("select all", "selectable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("select brothers", "selectable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("select children", "selectable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("zoom in", "scalable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("zoom out", "scalable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("drill up", "navigable role"); //$NON-NLS-1$ //$NON-NLS-2$
        setRole("go home", "navigable role"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setRole(String requestType, String role) {
        roles.put(requestType, role);
    }

    /**
     * The role of the request type, or null.
     */
    public String getRole(String requestType) {
        return roles.get(requestType);
    }

}
