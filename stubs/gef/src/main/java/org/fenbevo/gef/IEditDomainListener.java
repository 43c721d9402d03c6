// Host stand-in: the edit domain listener of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.fenbevo.gef.tool.ITool;

public interface IEditDomainListener {

    void activeToolChanged(ITool oldTool, ITool newTool);

}
