// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.BorderLayout;

/**
 * The layout of a frame's title container: a centre with figures above and below it.
 */
public class FrameBorderLayout extends BorderLayout {

}
