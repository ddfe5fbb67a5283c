/*
 * Package-private empty base that groups the key and nonce wrapper types.
 */
package com.cyritro.iot.protocol;

abstract class Key {
}
