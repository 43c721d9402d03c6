/*
 * Declares setHost for a TaskTreeItemPart, plus update and dispose.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart;

public interface IBackgroundManager {

    void setHost(TaskTreeItemPart part);

    void update();

    void dispose();

}
