// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

/**
 * A message shown with an editor's content.
 */
public interface IInteractiveMessage {

    String getMessage();

}
