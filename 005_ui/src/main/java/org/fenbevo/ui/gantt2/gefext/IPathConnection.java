package org.fenbevo.ui.gantt2.gefext;

/**
 * A connection drawn as a path shape.
 */
public interface IPathConnection extends IConnection, IPathShape {

}
