// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * An event source that takes listeners for its own events directly.
 */
public interface ICoreEventSource2 extends ICoreEventSource {

    /**
     * Registers a listener that is called for the next event of the type from this source only,
     * then dropped.
     */
    ICoreEventRegistration registerOnceCoreEventListener(String type,
            ICoreEventListener listener);

}
