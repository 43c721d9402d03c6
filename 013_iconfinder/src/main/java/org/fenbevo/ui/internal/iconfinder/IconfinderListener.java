package org.fenbevo.ui.internal.iconfinder;

/**
 * Told of the results that IconfinderCore reports for one search session. Calls may come on any
 * thread.
 */
public interface IconfinderListener {

    void handlerIconfinderEvent(IconfinderEvent event);

}
