package com.a.a.event;

/**
 * Receives events delivered through the EventBus.
 */
public interface EventHandler {

    /**
     * @param event the event to handle
     * @return whether the event was handled
     */
    boolean handle(Event event);
}
