// Host stand-in: the part of a topic's labels in the host's mind-map viewers. The stand-in's viewers draw only
// topic boxes, so nothing makes one.
package org.fenbevo.ui.internal.mindmap;

import org.fenbevo.gef.part.GraphicalEditPart;

public abstract class LabelPart extends GraphicalEditPart {

}
