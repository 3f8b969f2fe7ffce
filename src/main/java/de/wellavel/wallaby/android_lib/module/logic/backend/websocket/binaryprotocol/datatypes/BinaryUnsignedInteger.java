/*
 * Stores a value for a 4-byte little-endian unsigned integer field. toBytes keeps the low four
 * bytes of the long. fromBytes zero-pads its input to eight bytes before reading, so the four
 * bytes 0x01 0x02 0x00 0x00 give 513.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BinaryUnsignedInteger extends Binary {
    // unsigned max value - 1
    public static final long MAX_VALUE = 4294967294L;

    private long value;

    public long getValue() {
        return value;
    }

    /**
     * A value above MAX_VALUE is logged and not stored, so value keeps its default of 0.
     */
    public BinaryUnsignedInteger(long value) {
        if (value > BinaryUnsignedInteger.MAX_VALUE) {
            Logging.error("Value: '" + value + "' is bigger than max value: " + MAX_VALUE);
            return;
        }
        this.value = value;
    }

    public BinaryUnsignedInteger(byte[] bytes) {
        fromBytes(bytes);
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(this.value);
        // copy bytes to an unsigned 32-bit integer
        return copy(buffer.array(), 0, 4);
    }
    /**
     * Arrays.copyOf pads shorter input with zeros and drops any bytes past the eighth, so only
     * little-endian input of up to eight bytes is read in full.
     */
    public void fromBytes(byte[] bytes) {
        // copy bytes to a long
        byte[] buffer = Arrays.copyOf(bytes, 8);
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(buffer, 0, buffer.length);
        this.value = byteBuffer.getLong(0);
    }

    public static int length() {
        // A long is too big, see toBytes method
        return 4;
    }

}
