package com.a.a.util;

/**
 * Interface for a class that has a debug flag for logging
 * 
 */
public interface Debuggable
{
	/**
	 * CallerLog checks this before each conditional log call; false silences them.
	 */
	public boolean isLoggingEnabled();
}
