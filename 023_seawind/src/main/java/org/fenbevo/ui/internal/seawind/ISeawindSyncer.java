package org.fenbevo.ui.internal.seawind;

/**
 * Brings the library and the cloud in step; the library asks for it after each change.
 */
public interface ISeawindSyncer {

    void sync();

}
