package org.fenbevo.ui.internal.seawind;

/**
 * Told of the library's events, on the thread that caused them.
 */
public interface ISeawindLibraryListener {

    void handleSeawindLibraryEvent(SeawindLibraryEvent event);

}
