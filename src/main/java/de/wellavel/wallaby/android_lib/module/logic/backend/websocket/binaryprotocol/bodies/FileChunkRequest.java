/*
 * Fixed-width layout: uuid, then offset, then size. The bytes constructor reads in the same order
 * that toBytes writes, so a round trip keeps the values. length() is the UUID width plus two
 * integer widths. FileChunk reuses this layout.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUUID;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUnsignedInteger;

/**
 * Body asking for the bytes of a transfer from offset on, size bytes long.
 */
public class FileChunkRequest extends Binary {
    private BinaryUUID uuid;
    private BinaryUnsignedInteger offset;
    private BinaryUnsignedInteger size;

    public String getUuid() {
        return uuid.getUuid();
    }

    public long getOffset() {
        return offset.getValue();
    }

    public long getSize() {
        return size.getValue();
    }

    /**
     * Reads from offset 0; the array may go on with the data that follows this body.
     */
    public FileChunkRequest(byte[] bytes) {
        int at = BinaryUUID.length();
        uuid = new BinaryUUID(copy(bytes, 0, at));
        offset = new BinaryUnsignedInteger(copy(bytes, at, at + BinaryUnsignedInteger.length()));
        at += BinaryUnsignedInteger.length();
        // Arrays.copyOfRange zero-pads when the array is shorter than the end index, so a short
        // array yields zero bytes for size rather than an exception.
        size = new BinaryUnsignedInteger(copy(bytes, at, at + BinaryUnsignedInteger.length()));
    }

    public FileChunkRequest(String uuid, long offset, long size) {
        this.uuid = new BinaryUUID(uuid);
        this.offset = new BinaryUnsignedInteger(offset);
        this.size = new BinaryUnsignedInteger(size);
    }

    public byte[] toBytes() {
        return concat(concat(uuid.toBytes(), offset.toBytes()), size.toBytes());
    }

    public static int length() {
        return BinaryUUID.length() + BinaryUnsignedInteger.length() * 2;
    }
}
