/*
 * Something with a size that can test whether it contains an int bitmask.
 */
package com.cyritro.units;

public interface Selectable
{
	public int size();
	public boolean contains(int bitmask);
}
