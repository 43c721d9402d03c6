/*
 * Supplies a host figure and whether that figure is currently visible.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;

public interface IHostFigureProvider {

    IFigure getHostFigure();

    boolean isHostFigureVisible();

}
