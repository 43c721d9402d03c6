// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.wizards;

/**
 * What a save wizard may ask of the save that runs it (e.g. the Shell, or the primary account).
 */
public interface ISaveContext {

    Object getContextVariable(String name);

    <T> T getContextVariable(Class<T> type);

}
