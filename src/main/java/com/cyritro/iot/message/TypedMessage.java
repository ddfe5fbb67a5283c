package com.cyritro.iot.message;

/**
 * The main message object represented in binary.
 */
public abstract class TypedMessage extends Message {
}
