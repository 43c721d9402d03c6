// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * A model element that fires core events through an event support.
 */
public interface ICoreEventSource {

    ICoreEventSupport getCoreEventSupport();

}
