// Host stand-in: the browsing tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

/**
 * The tool of a viewer that is only looked at: it handles no event.
 */
public class BrowsingTool extends AbstractTool {

}
