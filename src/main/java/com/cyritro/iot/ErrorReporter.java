package com.cyritro.iot;

import android.text.TextUtils;

public final class ErrorReporter {

    // region Public Methods
    public final void report(final String sender, final IotResult result, final String detail) {
        ErrorListener listener = IotCore.getSharedConfig().listener;

        if (IotCore.getInstance().getConfig().listener == null) {
            IotLog.logError(sender, detail);
        } else {
            if (!TextUtils.isEmpty(detail)) {
                listener.onError(sender, result, detail);
            }
        }
    }
    // endregion

    // region Listener
    public interface ErrorListener {
        void onError(String sender, IotResult error, String detail);
    }
    // endregion
}
