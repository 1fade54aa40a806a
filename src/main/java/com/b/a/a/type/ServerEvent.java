/*
 * Eight plain event constants, from ERROR through DELETED, with no fields.
 */
package com.b.a.a.type;

public enum ServerEvent {
	ERROR, SYSTEM_ERROR, INVALID_USER, AUTH_FAILURE, CONN_CONFLICT, RECONNECT, SHUTDOWN, DELETED
}
