/*
 * Fixed-width layout: uuid, then one unsigned integer for the header size. The bytes constructor
 * and toBytes use the same order, and length() is their combined width.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUUID;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUnsignedInteger;

/**
 * Body telling that an uploaded file was saved: the transfer uuid and the size of the deflated
 * JSON header that follows (0 for none).
 */
public class FileReceivedSave extends Binary {
    private BinaryUUID uuid;
    private BinaryUnsignedInteger headerSize;

    public String getUuid() {
        return uuid.getUuid();
    }

    public long getHeaderSize() {
        return headerSize.getValue();
    }

    public FileReceivedSave(byte[] bytes) {
        uuid = new BinaryUUID(copy(bytes, 0, BinaryUUID.length()));
        // The header size is read from the end of the UUID up to length(); later bytes are
        // ignored, and a shorter array is zero-padded by Arrays.copyOfRange.
        headerSize = new BinaryUnsignedInteger(copy(bytes, BinaryUUID.length(), length()));
    }

    public FileReceivedSave(String uuid, long headerSize) {
        this.uuid = new BinaryUUID(uuid);
        this.headerSize = new BinaryUnsignedInteger(headerSize);
    }

    public byte[] toBytes() {
        return concat(uuid.toBytes(), headerSize.toBytes());
    }

    public static int length() {
        return BinaryUUID.length() + BinaryUnsignedInteger.length();
    }
}
