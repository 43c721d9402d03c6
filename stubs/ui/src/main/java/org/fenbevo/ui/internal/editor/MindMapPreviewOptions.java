// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

/**
 * How a preview image is drawn; the stand-in's previews take no options.
 */
public class MindMapPreviewOptions {

}
