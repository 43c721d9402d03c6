// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.fenbevo.gef.part.IGraphicalEditPart;

/**
 * A tool that works on a source part it is given.
 */
public interface ISourceTool {

    void setSource(IGraphicalEditPart source);

}
