/*
 * A single query for whether the implementer is currently active.
 */
package com.cyritro.units;

public interface Stateful
{
	public boolean isActive();
}
