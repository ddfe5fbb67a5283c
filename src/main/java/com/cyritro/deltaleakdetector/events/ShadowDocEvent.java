/*
 * Seven shadow document operations (get, get ack, get config, get all, update ack, update config
 * and get endpoint), each declared immediately before its result constant, giving fourteen
 * constants in request and result order.
 */
package com.cyritro.deltaleakdetector.events;

public enum ShadowDocEvent
{
    GET_SHADOW_DOC,
    SHADOW_DOC_RESULT,
    GET_ACK_SHADOW_DOC,
    ACK_SHADOW_DOC_RESULT,
    GET_CONFIG_SHADOW_DOC,
    CONFIG_SHADOW_DOC_RESULT,
    GET_ALL_SHADOW_DOCS,
    ALL_SHADOW_DOC_RESULT,
    UPDATE_ACK_SHADOW_DOC,
    UPDATE_ACK_SHADOW_DOC_RESULT,
    UPDATE_CONFIG_SHADOW_DOC,
    UPDATE_CONFIG_SHADOW_DOC_RESULT,
    GET_ENDPOINT,
    GET_ENDPOINT_RESULT
}
