// Host stand-in: the model-to-part registry of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import java.util.HashMap;
import java.util.Map;

/**
 * A viewer's map from model objects to the parts that show them.
 */
public class PartRegistry {

    private Map<Object, IPart> parts = new HashMap<Object, IPart>();

    public void register(Object model, IPart part) {
        if (model != null && part != null)
            parts.put(model, part);
    }

    /**
     * Removes the entry only while it still maps the model to this part.
     */
    public void unregister(Object model, IPart part) {
        if (model != null && parts.get(model) == part)
            parts.remove(model);
    }

    public IPart getPartByModel(Object model) {
        return model == null ? null : parts.get(model);
    }

}
