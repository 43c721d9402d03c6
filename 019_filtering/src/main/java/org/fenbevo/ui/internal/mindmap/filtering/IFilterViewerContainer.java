package org.fenbevo.ui.internal.mindmap.filtering;

/**
 * Host of a FilterViewer. It is told whether any section has an active filter, so it can enable
 * its own Show All action.
 */
public interface IFilterViewerContainer {

    public void updateActions(boolean hasFilter);

}
