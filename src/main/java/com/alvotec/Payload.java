package com.alvotec;

/**
 * Text or binary content; kind is 1 for text and 2 for binary
 */
public class Payload {
    private String text;

    private byte[] bytes;

    private byte kind;

    public Payload(String text) {
        this.text = text;
        this.kind = 1;
    }

    public Payload(byte[] bytes) {
        this.bytes = bytes;
        this.kind = 2;
    }

    public boolean isText() {
        return kind == 1;
    }

    /**
     * Null for binary payloads, because only the text constructor sets this field.
     */
    public String getText() {
        return text;
    }
}
