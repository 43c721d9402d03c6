// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

/**
 * The figure of a topic's info area.
 */
public class InformationFigure extends TopicFigure {

}
