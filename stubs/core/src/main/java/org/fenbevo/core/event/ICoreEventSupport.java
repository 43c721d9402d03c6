// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * Keeps the listeners of one workbook and delivers its events.
 */
public interface ICoreEventSupport {

    /**
     * Registers a listener for events of the type from the source.
     */
    ICoreEventRegistration registerCoreEventListener(ICoreEventSource source,
            String type, ICoreEventListener listener);

    /**
     * Registers a listener for events of the type from any source of this support.
     */
    ICoreEventRegistration registerGlobalListener(String type,
            ICoreEventListener listener);

    void dispatchTargetChange(ICoreEventSource source, String type,
            Object target);

    void dispatchIndexedTargetChange(ICoreEventSource source, String type,
            Object target, int index);

    void dispatchValueChange(ICoreEventSource source, String type,
            Object oldValue, Object newValue);

}
