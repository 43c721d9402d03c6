package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.Collection;

import org.fenbevo.core.ITopic;

/**
 * Filters topics by their labels. Any non-topic input yields EMPTY, so there are no properties to
 * match.
 */
public class LabelFilter extends PropertyFilter {

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<? extends Object> getProperties(Object input) {
        if (input instanceof ITopic) {
            return ((ITopic) input).getLabels();
        }
        return EMPTY;
    }

}
