/*
 * Routes log messages by level to the platform's log sink, and does nothing while loggingEnabled
 * is false. The platform is fetched from the manager on every call, so a sink or switch changed
 * through setPlatform applies to the next message.
 */
package com.cyritro.transport;

public final class Logger {

    public interface LogSink {

        void error( String tag, String message );

        void warn( String tag, String message );

        void debug( String tag, String message );

        void info( String tag, String message );
    }

    private enum Level {
        ERROR,
        WARNING,
        DEBUG,
        INFO
    }

    private DeviceManager manager;


    public Logger( DeviceManager manager ) {
        this.manager = manager;
    }

    public final void error( String tag, String message ) {
        log( tag, message, Level.ERROR );
    }

    /**
     * The message is formatted with String.format before the enable check, so the cost and any
     * format error occur even while logging is off.
     */
    public final void error( String tag, String message, Object... objects ) {
        log( tag, String.format( message, objects ), Level.ERROR );
    }

    /**
     * Joins all the messages through ByteUtils.concatToString; a call with exactly two strings
     * picks the plain error overload instead.
     */
    public final void error( String tag, String... messages ) {
        log( tag, ByteUtils.concatToString( messages ), Level.ERROR );
    }

    public final void warn( String tag, String message ) {
        log( tag, message, Level.WARNING );
    }

    public final void debug( String tag, String message ) {
        log( tag, message, Level.DEBUG );
    }

    public final void info( String tag, String message ) {
        log( tag, message, Level.INFO );
    }

    public final void info( String tag, String message, Object... objects ) {
        log( tag, String.format( message, objects ), Level.INFO );
    }

    private void log( String tag, String message, Level level ) {
        if( manager.getPlatform().loggingEnabled )
        {
            switch( level )
            {
                case DEBUG:
                    manager.getPlatform().logSink.debug( tag, message );
                    break;
                case INFO:
                    manager.getPlatform().logSink.info( tag, message );
                    break;
                case WARNING:
                    manager.getPlatform().logSink.warn( tag, message );
                    break;
                // ERROR, and any level not listed above, goes to the sink's error method.
                default:
                    manager.getPlatform().logSink.error( tag, message );
            }
        }
    }
}
