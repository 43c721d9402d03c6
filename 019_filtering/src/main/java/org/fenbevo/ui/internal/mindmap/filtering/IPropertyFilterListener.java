package org.fenbevo.ui.internal.mindmap.filtering;

/**
 * Notified when a property filter changes. FilterViewer uses it to update the Show All state.
 */
public interface IPropertyFilterListener {

    public void filterChanged(PropertyFilter filter);

}
