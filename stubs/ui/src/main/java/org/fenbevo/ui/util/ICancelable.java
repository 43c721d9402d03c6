// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.util;

/**
 * A runnable job that can be told not to run its work any more.
 */
public interface ICancelable extends Runnable {

    void cancel();

}
