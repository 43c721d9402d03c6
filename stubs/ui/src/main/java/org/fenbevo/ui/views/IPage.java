// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.views;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A screen of a view or dashboard.
 */
public interface IPage extends IAdaptable {

    void createControl(Composite parent);

    Control getControl();

    void setFocus();

}
