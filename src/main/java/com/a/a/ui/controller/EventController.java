/*
 * Routes events from the EventBus to a controller. handle offers each event to an optional
 * fallback handler unless isIgnored rejects it. If the event is still unhandled and its type
 * belongs to the configured enum class, it then goes to the abstract handleEnumEvent. The class
 * also posts events by wrapping enum types in Event.Builder objects, and it records the category
 * listeners it registered so destroy can unregister them all. The bus reference is set only when
 * the constructor registers, and destroy clears it.
 */
package com.a.a.ui.controller;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.a.a.event.ThreadMode;
import com.a.a.util.CallerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enforces a HashMap-based Event model and allows for easy
 * Builder-based event-posting.
 */
public abstract class EventController implements EventHandler {

    private Class<? extends Enum> enumType;
    private Map<Class<? extends Enum>, List<EventHandler>> classListeners;
    private Map<Enum, List<EventHandler>> enumListeners;
    private EventHandler fallbackListener;
    protected EventBus eventBus;
    protected CallerLog logger;

    protected EventController(boolean registerOnInstantiation) {
        // When false, eventBus stays null, so posting, adding listeners and destroy all rely on
        // this flag being true.
        if(registerOnInstantiation) {
            eventBus = EventBus.getInstance();
            eventBus.register(this);
        }
        // Concurrent maps allow listeners to be added or removed while the maps are being read
        // elsewhere.
        enumListeners = new ConcurrentHashMap<Enum, List<EventHandler>>();
        classListeners = new ConcurrentHashMap<Class<? extends Enum>, List<EventHandler>>();
    }

    public boolean isIgnored(Event event) {
        // override in subclass
        return false;
    }

    public void setFallbackListener(EventHandler listener) {
        this.fallbackListener = listener;
    }

    public void addClassListener(Class<? extends Enum> type, EventHandler listener) {
        addToClassMap(type, listener);
        // The local map mirrors what is registered on the bus, so destroy can undo each
        // registration.
        eventBus.registerCategory(type, listener);
    }

    public void setEnumType(Class<? extends Enum> enumType) {
        this.enumType = enumType;
    }

    public void removeClassListener(Class<? extends Enum> type, EventHandler listener) {
        removeFromClassMap(type, listener);
        eventBus.unregisterCategory(type, listener);
    }

    /**
     * Posts an event of the given type without arguments.
     */
    public <E extends Enum> void postEnum(E eventType) {
        postWithoutArgs(eventType);
    }

    public <E extends Enum> void postEnum(E eventType, Object... args) {
        createAndPost(eventType, args);
    }

    public <E extends Enum> void post(Event.Builder builder) {
        // Unlike postWithTimestamp, this keeps whatever scheduler the builder already has.
        eventBus.postProducer(builder);
    }

    public <E extends Enum> void createAndPost(E eventType, Object... args) {
        // A null args array yields a builder with no arguments, which is how postWithoutArgs posts
        // a bare event.
        Event.Builder builder = args == null ? new Event.Builder(eventType) : new Event.Builder(eventType, args);
        postWithTimestamp(builder);
    }

    public <E extends Enum> void postWithoutArgs(E eventType) {
        createAndPost(eventType, (Object[]) null);
    }

    public <E extends Enum> void postWithTimestamp(Event.Builder b) {
        // Overwrites the builder's scheduler with the main thread mode, so a builder passed in by
        // a caller is changed in place.
        b.setScheduler(ThreadMode.getMainMode());
        eventBus.postProducer(b);
    }

    @Override
    public boolean handle(Event event) {
        boolean defaultResult = false;
        // Example: if the fallback returns true, handleEnumEvent is skipped; if it returns false
        // or is absent, a matching enum event still goes to handleEnumEvent.
        boolean shouldPassToFallback = !isIgnored(event);
        // A null event type never matches, because isInstance(null) is false.
        boolean shouldPassToEnumHandler = (enumType != null && enumType.isInstance(event.getType()));
        if (shouldPassToFallback && fallbackListener != null) {
            defaultResult = fallbackListener.handle(event);
        }
        if (!defaultResult && shouldPassToEnumHandler) {
            defaultResult = handleEnumEvent(event);
        }
        return defaultResult;
    }

    /**
     * Override in subclasses while calling super.destroy().
     * <p>Note that you will not be able to re-use or recycle any EventHandler
     * that is destroyed. You will have to create a new instance.
     */
    public void destroy() {
        // Listener removal runs before eventBus is cleared because both removal loops call the
        // bus.
        eventBus.unregister(this);

        removeEnumListeners();
        removeClassListeners();

        fallbackListener = null;
        eventBus = null;
    }

    private void removeClassListeners() {
        Iterator<Class<? extends Enum>> keys = classListeners.keySet().iterator();
        while (keys.hasNext()) {
            Class<? extends Enum> e = keys.next();
            for (EventHandler d : classListeners.get(e)) {
                eventBus.unregisterCategory(e, d);
            }
        }
        classListeners.clear();
    }

    private void removeEnumListeners() {
        Iterator<Enum> keys = enumListeners.keySet().iterator();
        while (keys.hasNext()) {
            Enum e = keys.next();
            for (EventHandler d : enumListeners.get(e)) {
                eventBus.unregisterFromCategory(e, d);
            }
        }
        enumListeners.clear();
    }

    private void removeFromClassMap(Class<? extends Enum> type, EventHandler listener) {
        List<EventHandler> l = classListeners.get(type);
        if (l != null) {
            l.remove(listener);
            // Empty lists are dropped, so every list left in the map holds at least one listener.
            if (l.size() == 0) {
                classListeners.remove(type);
            } else {
                classListeners.put(type, l);
            }
        }
    }

    private void addToClassMap(Class<? extends Enum> type, EventHandler listener) {
        List<EventHandler> l = classListeners.get(type);
        if (l == null) {
            l = Collections.synchronizedList(new ArrayList<EventHandler>(1));
        }
        // A listener already in the list is not added twice, which keeps one entry per type and
        // listener.
        if (!l.contains(listener)) {
            l.add(listener);
            classListeners.put(type, l);
        }
    }

    public abstract boolean handleEnumEvent(Event event);
}
