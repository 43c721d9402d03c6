// Host stand-in: the host's edit policies by key.
package org.fenbevo.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.gef.policy.IEditPolicy;
import org.fenbevo.ui.internal.mindmap.SheetPolicy;
import org.fenbevo.ui.internal.mindmap.TopicPolicy;

/**
 * The policies that the mind-map parts install by key (MindMapUI.getEditPolicyManager).
 */
public class EditPolicyManager {

    private final Map<String, IEditPolicy> policies = new HashMap<String, IEditPolicy>();

    public EditPolicyManager() {
        policies.put(TopicPolicy.KEY, new TopicPolicy());
        policies.put(SheetPolicy.KEY, new SheetPolicy());
    }

    /**
     * The policy of the key, or null.
     */
    public IEditPolicy getEditPolicy(String key) {
        return key == null ? null : policies.get(key);
    }

}
