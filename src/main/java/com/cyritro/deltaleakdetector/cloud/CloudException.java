/*
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
package com.cyritro.deltaleakdetector.cloud;

public class CloudException extends Exception
{

	public CloudException() { }
}
