/*
 * Writes messages to the Android log, tagged with a class name and the calling method's name. The
 * calling method is found by walking a new exception's stack trace past this class's own frames.
 * The Debuggable variants log only when that object's isLoggingEnabled() returns true, while
 * logErrorHere always logs.
 */
package com.a.a.util;

import android.util.Log;

public class CallerLog
{

	public CallerLog()
	{
	}

	public void logError(Debuggable classWithDebuggable, String message)
	{
		if(!classWithDebuggable.isLoggingEnabled())
		{
			return;
		}

		// The tag joins the argument's simple class name with the caller's method name, for
		// example "Player.play()". The class in the tag may differ from the caller's class.
		Log.e(Strings.concatToString(
			new Object[] { classWithDebuggable.getClass().getSimpleName(), ".", getCallerElement().getMethodName(), "()" }),
			  message);
	}

	public void logWarning(Debuggable classWithDebuggable, String message)
	{
		if(!classWithDebuggable.isLoggingEnabled())
		{
			return;
		}

		Log.w(Strings.concatToString(
			new Object[] { classWithDebuggable.getClass().getSimpleName(), ".", getCallerElement().getMethodName(), "()" }),
			  message);
	}

	public void logDebug(Debuggable classWithDebuggable, String message)
	{
		if(!classWithDebuggable.isLoggingEnabled())
		{
			return;
		}

		Log.d(Strings.concatToString(
			new Object[] { classWithDebuggable.getClass().getSimpleName(), ".", getCallerElement().getMethodName(), "()" }),
			  message);
	}

	public void logErrorHere(String message)
	{
		Log.e(Strings.concatToString(new Object[] { getCallerElement().getMethodName(), "()" }), message);
	}

	private StackTraceElement getCallerElement()
	{
		Exception exception = new Exception();
		return findCallerElement(exception.getStackTrace());
	}

	// Returns the first stack frame that does not belong to this class
	private StackTraceElement findCallerElement(StackTraceElement elements[])
	{
		for(int i = 0; i < elements.length; i++)
		{
			// Full class names are compared, so this class's own frames are skipped. The first
			// frame from any other class counts as the caller.
			if(!elements[i].getClassName().equals(getClass().getName()))
			{
				return elements[i];
			}
		}

		return null;
	}
}
