// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * One listener registration; unregistering it stops the deliveries.
 */
public interface ICoreEventRegistration {

    void unregister();

}
