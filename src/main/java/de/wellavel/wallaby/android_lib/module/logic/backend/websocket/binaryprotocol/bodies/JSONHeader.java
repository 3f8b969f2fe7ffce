/*
 * Wraps one BinaryUnsignedInteger. Both the bytes constructor and toBytes use only that value, so
 * length() is the integer's width.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUnsignedInteger;

/**
 * Four-byte body header of a JSON message: the size of the deflated JSON that follows.
 */
public class JSONHeader extends Binary {
    private BinaryUnsignedInteger size;

    public long getSize() {
        return size.getValue();
    }

    public JSONHeader(byte[] bytes) {
        // Only the first integer width of bytes is read; the deflated JSON after it is left to the
        // caller.
        size = new BinaryUnsignedInteger(copy(bytes, 0, BinaryUnsignedInteger.length()));
    }

    public JSONHeader(int size) {
        this.size = new BinaryUnsignedInteger(size);
    }

    public byte[] toBytes() {
        return size.toBytes();
    }

    public static int length() {
        return BinaryUnsignedInteger.length();
    }
}
