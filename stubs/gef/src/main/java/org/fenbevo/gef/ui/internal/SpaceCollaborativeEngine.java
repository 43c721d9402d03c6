// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.internal;

/**
 * Shares the available space between viewers laid out one under another; the stand-in's viewers
 * each take what their layout asks for, so it holds nothing.
 */
public class SpaceCollaborativeEngine {

}
