package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;

/**
 * The main message object represented in binary.
 */
public abstract class Message implements ByteEncodable {
}
