package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.Collection;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.marker.IMarkerRef;

/**
 * Filters topics by marker. Filter properties are marker id strings, while a topic's properties
 * are IMarkerRef objects.
 */
public class MarkerFilter extends PropertyFilter {

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<? extends Object> getProperties(Object input) {
        if (input instanceof ITopic) {
            return ((ITopic) input).getMarkerRefs();
        }
        return EMPTY;
    }

    /**
     * OR match: a topic passes if any of its markers' ids is in the filter set. For example,
     * markers {a, b} and filter {b} pass; a topic with no markers fails.
     */
    @Override
    protected boolean passesProperties(Object element,
            Collection<? extends Object> properties,
            Collection<Object> filterProperties) {
        for (Object property : properties) {
            if (property instanceof IMarkerRef) {
                property = ((IMarkerRef) property).getMarkerId();
            }
            if (filterProperties.contains(property)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addPropertyFilter(Object property) {
        // Only ids are accepted, matching the id conversion in passesProperties. Assert throws on
        // any other type.
        Assert.isTrue(property instanceof String);
        super.addPropertyFilter(property);
    }

}
