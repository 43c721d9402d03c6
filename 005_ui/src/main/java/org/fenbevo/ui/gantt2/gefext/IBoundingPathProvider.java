package org.fenbevo.ui.gantt2.gefext;

/**
 * A figure that tells its own outline, for feedback drawn around it.
 */
public interface IBoundingPathProvider {

    PathDescriptor getBoundingPath();

}
