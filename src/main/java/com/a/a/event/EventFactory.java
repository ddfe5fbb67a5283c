package com.a.a.event;

final class EventFactory {


    public static Event2 createEvent(Enum type, Config defaults) {
        // Setting the timeout to defaults.delayMillis gives the same result as leaving it unset,
        // since build() falls back to that value.
        return new Event2.Builder(type).setTimeout(defaults.delayMillis).build(defaults);
    }

    public static Event2 createEvent(Enum type, Config custom, Object... args) {
        return new Event2.Builder(type, args).setTimeout(custom.delayMillis).build(custom);
    }


}
