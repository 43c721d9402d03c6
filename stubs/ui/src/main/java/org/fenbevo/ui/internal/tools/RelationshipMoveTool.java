// Host stand-in: the host's tool that moves the ends of a relationship. The stand-in's viewers draw only topics in a tree
// layout, so nothing activates it and it handles no event.
package org.fenbevo.ui.internal.tools;

import org.fenbevo.gef.tool.AbstractTool;

public class RelationshipMoveTool extends AbstractTool {

}
