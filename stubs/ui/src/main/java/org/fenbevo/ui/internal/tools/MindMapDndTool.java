// Host stand-in: the host's tool that drags topics within the map. The stand-in's viewers draw only topics in a tree
// layout, so nothing activates it and it handles no event.
package org.fenbevo.ui.internal.tools;

import org.fenbevo.gef.tool.AbstractTool;

public class MindMapDndTool extends AbstractTool {

}
