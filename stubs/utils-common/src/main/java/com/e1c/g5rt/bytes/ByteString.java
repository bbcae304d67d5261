// Stand-in for the runtime's immutable byte string: only the members the MS SQL data layer calls.
package com.e1c.g5rt.bytes;

/**
 * Immutable sequence of bytes.
 */
public final class ByteString {
    private final byte[] bytes;

    /**
     * @param bytes the content; it is copied
     */
    public ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * @return the backing array itself, not a copy; callers must not change it
     */
    public byte[] asUnsafeByteArray() {
        return bytes;
    }
}
