package com.cyritro.platform;

import android.util.Log;

import com.cyritro.iot.Config;

/**
 * Forwards each Config.Logger level to the matching android.util.Log call, passing tag and
 * message unchanged.
 */
public class LogAdapter implements Config.Logger
{
    @Override
    public void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    @Override
    public void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    @Override
    public void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    @Override
    public void debug(String tag, String message)
    {
        Log.d(tag, message);
    }
}
