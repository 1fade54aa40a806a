/*
 * Outcome codes handed to respond; the shown handlers send OK or ERROR.
 */
package com.b.a.a.type;

public enum ResultCode {
	OK, ERROR, SYSTEM_ERROR, NOT_SUPPORTED, INVALID_PARAM, MISSED_PARAM, TOO_MANY, RETRY
}
