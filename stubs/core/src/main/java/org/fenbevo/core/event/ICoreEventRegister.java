// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

/**
 * Registers one listener for several event types on a source (or on a whole event support), and
 * drops all those registrations at once.
 */
public interface ICoreEventRegister {

    void setNextSource(ICoreEventSource source);

    /**
     * Uses the object as the next source when it is an event source or adapts to one; otherwise
     * the next registrations do nothing.
     */
    void setNextSourceFrom(Object source);

    /**
     * Registers the next types as global listeners of the support.
     */
    void setNextSupport(ICoreEventSupport support);

    void setNextListener(ICoreEventListener listener);

    /**
     * @return the registration, or <code>null</code> when no source, support or listener is set
     */
    ICoreEventRegistration register(String type);

    void unregisterAll();

}
