/*
 * Lists video codecs; H_264 is the only one, written as H.264 in JSON.
 */
package com.b.a.a.type;

public enum VideoCodec {
	H_264
}
