package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol;

import java.util.Arrays;

/**
 * Base of the binary protocol's parts, with the byte array helpers they are built with.
 */
public abstract class Binary {

    /**
     * Bytes from index from up to, not including, index to.
     */
    public static byte[] copy(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
