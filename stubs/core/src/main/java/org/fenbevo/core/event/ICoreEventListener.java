// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * Receives core events. Events are delivered on the thread that made the change.
 */
public interface ICoreEventListener {

    /**
     * A listener that does nothing.
     */
    ICoreEventListener NULL = new ICoreEventListener() {
        public void handleCoreEvent(CoreEvent event) {
        }
    };

    void handleCoreEvent(CoreEvent event);

}
