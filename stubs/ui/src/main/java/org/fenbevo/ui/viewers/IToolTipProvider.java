// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.viewers;

public interface IToolTipProvider {

    String getToolTip(Object element);

}
