package com.a.a.util;

/**
 * Collection of useful utils and helpers relating to android Strings.
 * 
 * 
 */
public final class Strings
{

	/**
	 * @return True if the argument passed is either null or of zero length; False otherwise.
	 */
	public static boolean isNullOrEmpty(String aString)
	{
		boolean isNullOrEmpty = false;

		// Whitespace-only strings do not count as empty.
		isNullOrEmpty = ((aString == null) || (aString.length() < 1));

		return (isNullOrEmpty);
	}

	/**
	 * Concatenates the string representation of all passed objects into a single String object.
	 * 
	 * @param objects
	 *            The objects whose String representation is to concatenate
	 * @return The concatenated String representation
	 */
	public static String concatToString(Object... objects)
	{
		final StringBuilder builder = new StringBuilder();

		// A null array yields an empty string; a null element is appended as "null".
		if(objects != null)
		{
			for(int int_i = 0; int_i < objects.length; ++int_i)
			{
				builder.append(objects[int_i]);
			}
		}

		return (builder.toString());
	}
}
