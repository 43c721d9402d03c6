// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

import org.fenbevo.core.INamed;

/**
 * A marker (a small icon that a topic can carry), e.g. "priority-1".
 */
public interface IMarker extends INamed {

    String getId();

    IMarkerGroup getParent();

}
