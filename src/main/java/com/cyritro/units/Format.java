/*
 * Static helpers that turn values into text: a MAC address, a decimal number, the bitmask states
 * matching a value, aligned key-value dumps and concatenation.
 */
package com.cyritro.units;

import java.text.DecimalFormat;

public final class Format
{
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat();
	
	public static String formatMac(byte[] address)
	{
		// Needs at least six bytes, and each byte prints as two uppercase hex digits.
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2], address[3],address[4],address[5]);
	}
	
	public static String formatDouble(double value)
	{
		// Output follows the default locale's pattern; in an English locale 1234.5678 prints as
		// 1,234.568.
		return DECIMAL_FORMAT.format(value);
	}
	
	/**
	 * Lists, comma-separated in brackets, every state whose contains(of) is true, using its
	 * toString; with no match it returns "[]".
	 */
	public static String formatMatching(int of, Bitmask[] states)
	{
		StringBuilder builder = new StringBuilder();
		boolean isComma = false;
					
		builder.append("[");
		for (int i = 0; i < states.length; i++)
		{
			if (states[i].contains(of))
			{
				if (isComma)
				{
					builder.append(", ");
				}
				else
				{
					isComma = true;
				}
				
				builder.append(states[i]);
			}
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * pairs alternates keys and values, so it needs an even count and non-null keys; keys are
	 * padded to the longest key so the = signs line up, one pair per indented line.
	 */
	public static String dump(Class<?> source, Object... pairs)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(source.getSimpleName());
		
		int length = 0;

		for (int i = 0; i < pairs.length; i += 2)
		{
			String string = pairs[i].toString();
			
			if (string.length() > length)
			{
				length = string.length();
			}
		}

		for (int i = 0; i < pairs.length; i += 2)
		{
			String key = pairs[i].toString();
			
			builder.append("\n   ");
			
			int spaceDifference = length - key.length();
			builder.append(key);
			
			for (int j = 0; j < spaceDifference; j++)
			{
				builder.append(" ");
			}
			
			builder.append(" = ");
			builder.append(pairs[i + 1]);
		}
		
		return builder.toString();
	}

	public static String concat(String... strings)
	{
		// Null or empty input gives an empty string, and a null element appends as "null".
		if( strings == null || strings.length <= 0 )  return "";
		
		StringBuilder str = new StringBuilder();
		
		for (String s : strings)
		{
			str.append(s);
		}
		
		return str.toString();
	}
}
