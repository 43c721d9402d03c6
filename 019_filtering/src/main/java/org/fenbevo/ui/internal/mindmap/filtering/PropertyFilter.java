/*
 * Keeps the elements whose properties, as supplied by the subclass through getProperties, share at
 * least one value with a set of accepted properties. The accepted set is created lazily. A null or
 * empty set means there is no filter, and every element passes. Each add, remove or clear that
 * actually changes the set notifies the registered listeners with this filter.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Label filter & marker filter & other property filters.
 * 
 */
public abstract class PropertyFilter {

    /**
     * Shared immutable empty set returned by getPropertyFilters when nothing is accepted. Callers
     * must not modify it.
     */
    protected static final Collection<Object> EMPTY = Collections.emptySet();

    protected abstract Collection<? extends Object> getProperties(
            Object element);

    /**
     * The properties that are supposed to be not filtered in this filter.
     */
    private Collection<Object> availableProperties = null;

    /**
     * Created on first registration. Duplicates are not checked, so a listener added twice is
     * notified twice.
     */
    private List<IPropertyFilterListener> listeners = null;

    public Object[] getFilteredElements(Object[] elements) {
        List<Object> filteredElements = new ArrayList<Object>(elements.length);
        for (Object element : elements) {
            if (passes(element)) {
                filteredElements.add(element);
            }
        }
        return filteredElements.toArray();
    }

    /**
     * With no filter, even an element with no properties passes.
     */
    public boolean passes(Object element) {
        if (!hasFilter())
            return true;

        Collection<? extends Object> properties = getProperties(element);
        return passesProperties(element, properties, availableProperties);
    }

    /**
     * Subclasses may override this to change matching. By default an element passes on any
     * overlap.
     */
    protected boolean passesProperties(Object element,
            Collection<? extends Object> properties,
            Collection<Object> availableProperties) {
        return hasElementsInCommon(properties, availableProperties);
    }

    /**
     * Loops over the smaller collection and probes the larger one. For example, with c of 3 items
     * and availables of 1, the loop runs once. An empty side always gives false.
     */
    protected static boolean hasElementsInCommon(Collection<? extends Object> c,
            Collection<? extends Object> availables) {
        Collection<? extends Object> props1 = c;
        Collection<? extends Object> props2 = availables;
        if (props1.size() > props2.size()) {
            props1 = availables;
            props2 = c;
        }
        for (Object property : props1) {
            if (props2.contains(property))
                return true;
        }
        return false;
    }

    /**
     * Just checks for available properties.
     * 
     * @return {@code true} if there are any available properties
     * @see #isSingleFilter()
     */
    public boolean hasFilter() {
        return hasAvailableProperties();
    }

    /**
     * @return {@code true} if there is one and only one available property
     * @see #hasFilter()
     */
    public boolean isSingleFilter() {
        return availableProperties != null && availableProperties.size() == 1;
    }

    protected final boolean hasAvailableProperties() {
        return availableProperties != null && !availableProperties.isEmpty();
    }

    public Collection<Object> getPropertyFilters() {
        return availableProperties == null ? EMPTY : availableProperties;
    }

    public boolean hasFilter(Object property) {
        return availableProperties != null
                && availableProperties.contains(property);
    }

    /**
     * Null is ignored. Adding a property already present fires nothing because HashSet.add returns
     * false.
     */
    public void addPropertyFilter(Object property) {
        if (property == null)
            return;
        if (availableProperties == null) {
            availableProperties = new HashSet<Object>();
        }
        if (availableProperties.add(property)) {
            fireFilterChanged();
        }
    }

    /**
     * Removing an absent property fires nothing.
     */
    public void removePropertyFilter(Object keyword) {
        if (keyword == null || availableProperties == null
                || availableProperties.isEmpty())
            return;
        if (availableProperties.remove(keyword)) {
            fireFilterChanged();
        }
    }

    /**
     * Clearing a non-empty set fires a single notification however many properties were removed.
     */
    public void removeAllPropertyFilters() {
        if (availableProperties == null || availableProperties.isEmpty())
            return;
        availableProperties.clear();
        fireFilterChanged();
    }

    public void addPropertyFilterListener(IPropertyFilterListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<IPropertyFilterListener>();
        }
        listeners.add(listener);
    }

    public void removePropertyFilterListener(IPropertyFilterListener listener) {
        if (listeners == null)
            return;
        listeners.remove(listener);
    }

    protected void fireFilterChanged() {
        if (listeners == null)
            return;
        // Iterates over an array snapshot so listeners can add or remove listeners while being
        // notified.
        for (Object o : listeners.toArray()) {
            ((IPropertyFilterListener) o).filterChanged(this);
        }
    }

}
