package com.cyritro.units;

/**
 * Empty base type for values passed to a Handler2.
 */
public class Payload
{
}
