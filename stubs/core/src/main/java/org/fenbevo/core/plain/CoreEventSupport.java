// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * The event support of one workbook. Listeners are kept by event type, each either for one source
 * or for all sources (global). Events are delivered at once, on the calling thread, in the order
 * the listeners were registered.
 */
public class CoreEventSupport implements ICoreEventSupport {

    private class Registration implements ICoreEventRegistration {

        private final ICoreEventSource source;

        private final String type;

        private final ICoreEventListener listener;

        private final boolean once;

        private boolean valid = true;

        Registration(ICoreEventSource source, String type,
                ICoreEventListener listener, boolean once) {
            this.source = source;
            this.type = type;
            this.listener = listener;
            this.once = once;
        }

        public void unregister() {
            removeRegistration(this);
        }

        boolean accepts(CoreEvent event) {
            return valid && (source == null || source == event.getSource());
        }

    }

    private final Map<String, List<Registration>> registrations = new HashMap<String, List<Registration>>();

    public ICoreEventRegistration registerCoreEventListener(
            ICoreEventSource source, String type, ICoreEventListener listener) {
        return addRegistration(new Registration(source, type, listener, false));
    }

    public ICoreEventRegistration registerGlobalListener(String type,
            ICoreEventListener listener) {
        return addRegistration(new Registration(null, type, listener, false));
    }

    /**
     * Registers a listener that is dropped after its first event.
     */
    public ICoreEventRegistration registerOnceCoreEventListener(
            ICoreEventSource source, String type, ICoreEventListener listener) {
        return addRegistration(new Registration(source, type, listener, true));
    }

    public void dispatchTargetChange(ICoreEventSource source, String type,
            Object target) {
        dispatch(new CoreEvent(source, type, target));
    }

    public void dispatchIndexedTargetChange(ICoreEventSource source,
            String type, Object target, int index) {
        dispatch(new CoreEvent(source, type, target));
    }

    public void dispatchValueChange(ICoreEventSource source, String type,
            Object oldValue, Object newValue) {
        dispatch(new CoreEvent(source, type, null));
    }

    public void dispatch(CoreEvent event) {
        List<Registration> receivers = new ArrayList<Registration>();
        synchronized (registrations) {
            List<Registration> list = registrations.get(event.getType());
            if (list == null)
                return;
            for (Iterator<Registration> it = list.iterator(); it.hasNext();) {
                Registration registration = it.next();
                if (registration.accepts(event)) {
                    receivers.add(registration);
                    if (registration.once) {
                        registration.valid = false;
                        it.remove();
                    }
                }
            }
        }
        for (Registration registration : receivers) {
            // A listener removed by an earlier receiver of this event is skipped.
            if (registration.once || registration.valid) {
                registration.listener.handleCoreEvent(event);
            }
        }
    }

    private ICoreEventRegistration addRegistration(Registration registration) {
        synchronized (registrations) {
            List<Registration> list = registrations.get(registration.type);
            if (list == null) {
                list = new ArrayList<Registration>();
                registrations.put(registration.type, list);
            }
            list.add(registration);
        }
        return registration;
    }

    private void removeRegistration(Registration registration) {
        synchronized (registrations) {
            registration.valid = false;
            List<Registration> list = registrations.get(registration.type);
            if (list != null) {
                list.remove(registration);
                if (list.isEmpty()) {
                    registrations.remove(registration.type);
                }
            }
        }
    }

}
