// Host stand-in: the source provider of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.List;

/**
 * Something, usually a command, that tells which objects it works on.
 */
public interface ISourceProvider {

    Object getSource();

    List<Object> getSources();

    boolean hasSource();

}
