/*
 * Holds an event's enum type, its argument array and delivery metadata: a handling limit, a thread
 * mode, an optional timeout and the set of handler classes that handled it. Events are normally
 * made through the nested Builder. Its build merges the builder's own settings with Config
 * defaults and copies its argument list into the event. Dispatching code uses the package-private
 * methods in a set order: setStartTime before isExpired, hasTimeout before getTimeout, and
 * markHandled after each handler that succeeds, so that isUnderLimit can stop delivery once
 * maxCount is reached.
 */
package com.a.a.event;

import android.annotation.TargetApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains the type and list of arguments for the current Event.
 */
@TargetApi(9)  // for the Arrays.copyOf() only!
public final class Event {

    // ======================================================
    // contents of Event
    // ======================================================

    // event description
    private final Enum type;
    /**
     * Distinct handler classes seen by markHandled; a class that handles the event twice is stored
     * once.
     */
    private final Set<Class<? extends EventHandler>> handlerClasses;
    private Object[] args;
    /**
     * Number of filled slots in args; addArgs keeps it equal to args.length.
     */
    private int argCount = 0;

    // meta-data
    private final int maxCount;
    private int handledCount;
    private Long startTime = null;
    private Long timeout = null;
    private final ThreadMode scheduler;

    // ======================================================
    // Constructors
    // ======================================================

    public Event(int maxCount, ThreadMode scheduler, Enum type) {
        this.type = type;
        this.scheduler = scheduler;
        this.maxCount = maxCount;
        this.handlerClasses = new HashSet<Class<? extends EventHandler>>(0);
        this.args = new Object[0];
    }


    // ======================================================
    // Public API
    // ======================================================

    public final Event addArgs(Object... args) {
        if (args != null) {
            if (argCount >= this.args.length) {
                // Grows by exactly the incoming count, so the array is always full after the loop:
                // adding (a, b) to an event holding (x) gives length 3 with argCount 3.
                this.args = Arrays.copyOf(this.args, this.args.length + args.length);
            }
            for (int i=0; i<args.length; i++) {
                this.args[argCount] = args[i];
                argCount += 1;
            }
        }
        return this;
    }

    public final <T> T getArg(int index) {
        if (args != null && args.length > 0) {
            // Out-of-range indexes, including negatives, return null instead of throwing.
            if (index > -1 && index < args.length) {
                try {
                    return (T) args[index];
                } catch (Exception e) { }
            }
        }
        return null;
    }

    public final <T> T findArg(Class<?> clazz) {
        if (args != null && args.length > 0) {
            for (int i=0; i<args.length; i++) {
                // Returns the first argument of that class or a subclass; null elements never
                // match because isInstance(null) is false.
                if (clazz.isInstance(args[i])) {
                    return (T) clazz.cast(args[i]);
                }
            }
        }
        return null;
    }

    public final int getArgCount() {
        return args != null ? args.length : 0;
    }

    public final <T extends Enum> T getType() {
        // Unchecked cast: the caller's expected enum type is not verified here, unlike getTypeAs.
        return (T) type;
    }

    public final <E extends Enum> E getTypeAs(Class<E> enumClass) {
        // Returns null when the type belongs to a different enum class.
        return enumClass.isInstance(type) ? (E) enumClass.cast(type) : null;
    }

    public final Object[] getArgs() {
        return args;
    }


    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder();
        // Produces text such as "[CLICK] [a, 2]"; the bracketed argument part is left out when
        // there are no arguments.
        s.append("[").append(type.name()).append("] ");
        if (args != null && args.length > 0) {
            s.append("[");
            for (int i = 0; i < args.length; i++) {
                s.append(args[i]);
                if (i < (args.length - 1)) {
                    s.append(", ");
                }
            }
            s.append("]");
        }
        return  s.toString();
    }

    public final int getHandledCount() {
        return handledCount;
    }

    public final int getMaxCount() {
        return maxCount;
    }


    // ======================================================
    // package-private methods
    // ======================================================

    final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    final long getTimeout() {
        // Call only after hasTimeout returns true, because unboxing a null timeout throws
        // NullPointerException.
        return timeout;
    }

    final boolean hasLimit() {
        // A negative maxCount, such as -1, means the event has no handling limit.
        return maxCount > -1;
    }

    final ThreadMode getScheduler() {
        return scheduler;
    }

    final boolean hasTimeout() {
        return timeout != null;
    }

    final boolean isExpired() {
        // Requires setStartTime first. With start 1000, timeout 500 and current time 1500, the
        // elapsed 500 is >= 500, so the event counts as expired.
        return (System.currentTimeMillis() - startTime) >= timeout;
    }

    final boolean isUnderLimit() {
        // With maxCount 2, this turns false after the second markHandled.
        return handledCount < maxCount;
    }

    final void markHandled(EventHandler responder) {
        handledCount += 1;
        recordHandler(responder.getClass());
    }


    // ======================================================
    // private methods
    // ======================================================

    private void recordHandler(Class<? extends EventHandler> handlerClz) {
        handlerClasses.add(handlerClz);
    }


    // ======================================================
    //                      Builder
    // ======================================================

    public static final class Builder {

        private Integer maxCount;
        private ThreadMode scheduler;
        private Long timeout;
        private final ArrayList<Object> args;
        private final Enum type;

        public Builder(Enum type) {
            this.type = type;
            args = new ArrayList<Object>(0);
        }

        public Builder(Enum type, Object... args) {
            this(type);
            if (args != null) {
                // A null varargs array adds nothing, so the builder starts with no arguments.
                this.args.addAll(Arrays.asList(args));
            }
        }

        public final Builder setScheduler(ThreadMode thread) {
            this.scheduler = thread;
            return this;
        }

        public final Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public final Builder addArg(Object o) {
            args.add(o);
            return this;
        }

        public final Builder addArgs(Object... args) {
            this.args.addAll(Arrays.asList(args));
            return this;
        }

        public final Builder prependArg(Object o) {
            args.add(0, o);
            return this;
        }

        public final Builder removeFirstArg() {
            // Removes index 0; it pairs with prependArg so a reused builder can add an argument
            // for one post and take it away again.
            args.remove(0);
            return this;
        }

        public final Event build(Config defaults) {
            // Each setting falls back to the Config value only when the builder's own field is
            // null.
            int howMany = maxCount == null ? defaults.maxExecutions : maxCount;
            ThreadMode s = scheduler == null ? defaults.threadMode : scheduler;
            Long t = timeout != null ? timeout : defaults.delayMillis;
            Event event = new Event(howMany, s, type);
            // toArray yields a separate array, so later edits to this builder do not alter events
            // already built.
            if (args.size() > 0) event.addArgs(args.toArray());
            // Assigned straight to the field because Event has no timeout setter; without a
            // timeout the event reports hasTimeout false.
            if (t != null) event.timeout = t;
            return event;
        }

    }


}
