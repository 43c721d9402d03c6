// Host stand-in: the constants of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

public final class GEF {

    /**
     * The id under which an edit domain looks for its default tool.
     */
    public static final String TOOL_SELECT = "select tool"; //$NON-NLS-1$

    /*
     * Layers of a graphical viewer's root part, from bottom to top.
     */
    public static final String LAYER_BACKGROUND = "background layer"; //$NON-NLS-1$

    public static final String LAYER_CONTENTS = "contents layer"; //$NON-NLS-1$

    public static final String LAYER_FEEDBACK = "feedback layer"; //$NON-NLS-1$

    public static final String LAYER_HANDLE = "handle layer"; //$NON-NLS-1$

    /**
     * The layer that scales the contents with the zoom, in viewers that have one.
     */
    public static final String LAYERS_SCALABLE = "scalable layers"; //$NON-NLS-1$

    private GEF() {
    }

}
