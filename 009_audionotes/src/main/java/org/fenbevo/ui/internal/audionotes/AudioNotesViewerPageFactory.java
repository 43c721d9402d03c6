/*
 * Empty class with no members or behaviour.
 */
package org.fenbevo.ui.internal.audionotes;

public class AudioNotesViewerPageFactory {

}
