// Host stand-in: the plain layer of the host's viewers; it covers the whole viewer and lets the
// mouse through where it has no figure.
package org.fenbevo.ui.internal.layers;

import org.eclipse.draw2d.Layer;

public class BaseLayer extends Layer {

}
