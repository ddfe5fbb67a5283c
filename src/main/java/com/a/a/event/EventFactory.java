/*
 * Creates events through Event.Builder, taking the timeout from the given Config's delayMillis and
 * every other setting from that same Config.
 */
package com.a.a.event;

final class EventFactory {


    public static Event createEvent(Enum type, Config defaults) {
        return new Event.Builder(type).setTimeout(defaults.delayMillis).build(defaults);
    }

    public static Event createEvent(Enum type, Config custom, Object... args) {
        return new Event.Builder(type, args).setTimeout(custom.delayMillis).build(custom);
    }


}
