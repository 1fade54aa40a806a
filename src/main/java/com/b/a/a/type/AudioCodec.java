/*
 * Lists audio codecs; AAC is the only one, written as AAC in JSON.
 */
package com.b.a.a.type;

public enum AudioCodec {
	AAC
}
