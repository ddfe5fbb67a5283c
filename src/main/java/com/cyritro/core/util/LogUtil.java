package com.cyritro.core.util;

import android.util.Log;

import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.Logger;

/**
 * Static logging for the signal classes. Messages go to the DeviceManager's logger, so the
 * platform's sink and logging switch apply; before a manager exists they go to android's Log.
 */
public final class LogUtil
{
	private LogUtil()
	{
	}

	public static void debug(String tag, String message)
	{
		Logger logger = logger();
		if (logger != null)
		{
			logger.debug(tag, message);
		}
		else
		{
			Log.d(tag, message);
		}
	}

	public static void error(String tag, String message)
	{
		Logger logger = logger();
		if (logger != null)
		{
			logger.error(tag, message);
		}
		else
		{
			Log.e(tag, message);
		}
	}

	/**
	 * format is a format string with one %s for arg.
	 */
	public static void error(String tag, String format, String arg)
	{
		error(tag, String.format(format, arg));
	}

	private static Logger logger()
	{
		DeviceManager manager = DeviceManager.getInstance();
		return manager != null ? manager.getLogger() : null;
	}
}
