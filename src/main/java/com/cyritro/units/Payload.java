/*
 * Empty base type for values passed to a PayloadHandler, such as transitions.
 */
package com.cyritro.units;

public class Payload
{
}
