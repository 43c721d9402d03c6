package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.core.ITopic;

/**
 * Told when a task is folded or unfolded in the Gantt viewer's configurations.
 */
public interface IFoldingStatusChangeListener {

    void foldingStatusChanged(ITopic task, boolean folded);

}
