// Host stand-in: the part status of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.status;

/**
 * The state of a part: active while it is live in a viewer, selected, preselected (under the
 * mouse). Listeners hear of each change with the bit that changed.
 */
public interface IPartStatus {

    int ACTIVE = 1;

    int SELECTED = 2;

    int PRESELECTED = 4;

    boolean isActive();

    boolean isSelected();

    boolean isPreSelected();

    void activate();

    void deactivate();

    void setSelected(boolean selected);

    void setPreSelected(boolean preselected);

    void addStatusListener(IStatusListener listener);

    void removeStatusListener(IStatusListener listener);

}
