/*
 * Mutable settings whose public fields with defaults are read directly, plus a Logger interface
 * and a console implementation that prints each message as a level letter, tag and text.
 */
package com.cyritro.iot;

import com.cyritro.iot.util.TaskRunner;

public class Config
{
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in an int.
	 */
	public int		lifetimeMillis			= 1000*60*60*24; // 1 day
	public int		retryLimit				= 10;
	public boolean	enabled					= true;
	public boolean	legacyMode				= false;
	public boolean  dryRun					= false;
	public int		majorVersion			= 2;
	public int		minorVersion			= 2;
	public boolean	logPackets				= false;
	public int		bufferSize				= 20;
	public int		port					= 29979;
	public int		altPort					= 30170;
	/**
	 * Base of the 64-port range used by Conduit.selectNode, which covers ports 29979 to 30042 by
	 * default.
	 */
	public int		defaultPort				= 29979;
	public int		alternatePort			= 30043;
	public int		fallbackPort			= 30107;
	public boolean	trace					= false;
	public TaskRunner encoder                           = null;	
	/** Bounds of a valid port number. */
	public int		minLength				= 1;
	public int		maxLength				= 65535;
	
	public Logger logger = new ConsoleLogger();
	public ErrorReporter.ErrorListener listener = null;
	
	public interface Logger
	{
		void info(String tag, String message);
		void error(String tag, String message);
		void warn(String tag, String message);
		void debug(String tag, String message);
	}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing Config, and the logger field
	 * creates one for every Config. Every level prints to standard output with the prefix I/, E/,
	 * W/ or D/.
	 */
	public final class ConsoleLogger implements Logger
	{
		@Override public final void info(String tag, String message)
		{
			StringBuilder strBuilder = new StringBuilder();
			
			strBuilder.append("I/").append(tag);
			strBuilder.append(": ").append(message);

			System.out.println(strBuilder.toString());
		}
		
		@Override public final void error(String tag, String message)
		{
			StringBuilder strBuilder = new StringBuilder();
			
			strBuilder.append("E/").append(tag);
			strBuilder.append(": ").append(message);

			System.out.println(strBuilder.toString());
		}
		
		@Override public final void warn(String tag, String message)
		{
			StringBuilder strBuilder = new StringBuilder();
			
			strBuilder.append("W/").append(tag);
			strBuilder.append(": ").append(message);

			System.out.println(strBuilder.toString());
		}
		
		@Override public final void debug(String tag, String message)
		{
			StringBuilder strBuilder = new StringBuilder();
			
			strBuilder.append("D/").append(tag);
			strBuilder.append(": ").append(message);

			System.out.println(strBuilder.toString());
		}
	}
}
