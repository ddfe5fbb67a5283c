/*
 * Receives the single outcome of a join attempt as a JoinResult wrapping a JoinStatus; only
 * SUCCESS counts as success.
 */
package com.cyritro.deltaleakdetector.connection;

public interface JoinListener
{
    void onResult(JoinResult result);

    public static final class JoinResult
    {
        private JoinStatus status;


        /**
         * Package-private, so results are created only inside this package.
         */
        JoinResult(JoinStatus status)
        {
            this.status = status;
        }

        public final boolean isSuccess()
        {
            return status == JoinStatus.SUCCESS;
        }

        public final JoinStatus getStatus()
        {
            return status;
        }
    }

    public enum JoinStatus
    {
        SUCCESS,
        TIMED_OUT,
        SET_CONFIG_FAILED,
        REBOOT_FAILED,
        RECONNECT_FAILED,
        JOIN_FAILED
    }
}
