// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.event;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.IAdaptable;

/**
 * The plain register: it keeps every registration it made so that unregisterAll drops them.
 */
public class CoreEventRegister implements ICoreEventRegister {

    private ICoreEventSource nextSource = null;

    private ICoreEventSupport nextSupport = null;

    private ICoreEventListener nextListener = null;

    private final List<ICoreEventRegistration> registrations = new ArrayList<ICoreEventRegistration>();

    public CoreEventRegister() {
    }

    public CoreEventRegister(ICoreEventListener listener) {
        this.nextListener = listener;
    }

    public CoreEventRegister(Object source, ICoreEventListener listener) {
        this.nextListener = listener;
        setNextSourceFrom(source);
    }

    public void setNextSource(ICoreEventSource source) {
        this.nextSource = source;
        this.nextSupport = source == null ? null : source.getCoreEventSupport();
    }

    public void setNextSourceFrom(Object source) {
        ICoreEventSource eventSource = null;
        if (source instanceof ICoreEventSource) {
            eventSource = (ICoreEventSource) source;
        } else if (source instanceof IAdaptable) {
            eventSource = ((IAdaptable) source)
                    .getAdapter(ICoreEventSource.class);
        }
        setNextSource(eventSource);
    }

    public void setNextSupport(ICoreEventSupport support) {
        this.nextSource = null;
        this.nextSupport = support;
    }

    public void setNextListener(ICoreEventListener listener) {
        this.nextListener = listener;
    }

    public ICoreEventRegistration register(String type) {
        if (type == null || nextSupport == null || nextListener == null)
            return null;

        ICoreEventRegistration registration;
        if (nextSource != null) {
            registration = nextSupport.registerCoreEventListener(nextSource,
                    type, nextListener);
        } else {
            registration = nextSupport.registerGlobalListener(type,
                    nextListener);
        }
        synchronized (registrations) {
            registrations.add(registration);
        }
        return registration;
    }

    public void unregisterAll() {
        List<ICoreEventRegistration> old;
        synchronized (registrations) {
            old = new ArrayList<ICoreEventRegistration>(registrations);
            registrations.clear();
        }
        for (ICoreEventRegistration registration : old) {
            registration.unregister();
        }
    }

}
