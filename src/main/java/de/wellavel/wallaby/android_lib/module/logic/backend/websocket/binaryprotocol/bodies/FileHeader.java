package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUUID;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUnsignedInteger;

/**
 * Body announcing a file: its transfer uuid, its size and the size of the deflated JSON header that follows.
 */
public class FileHeader extends Binary {
    private BinaryUUID uuid;
    private BinaryUnsignedInteger fileSize;
    private BinaryUnsignedInteger headerSize;

    public String getUuid() {
        return uuid.getUuid();
    }

    public long getFileSize() {
        return fileSize.getValue();
    }

    public long getHeaderSize() {
        return headerSize.getValue();
    }

    /**
     * Reads from offset 0; the array may go on with the data that follows this body.
     */
    public FileHeader(byte[] bytes) {
        int at = BinaryUUID.length();
        uuid = new BinaryUUID(copy(bytes, 0, at));
        fileSize = new BinaryUnsignedInteger(copy(bytes, at, at + BinaryUnsignedInteger.length()));
        at += BinaryUnsignedInteger.length();
        headerSize = new BinaryUnsignedInteger(copy(bytes, at, at + BinaryUnsignedInteger.length()));
    }

    public FileHeader(String uuid, long fileSize, long headerSize) {
        this.uuid = new BinaryUUID(uuid);
        this.fileSize = new BinaryUnsignedInteger(fileSize);
        this.headerSize = new BinaryUnsignedInteger(headerSize);
    }

    public byte[] toBytes() {
        return concat(concat(uuid.toBytes(), fileSize.toBytes()), headerSize.toBytes());
    }

    public static int length() {
        return BinaryUUID.length() + BinaryUnsignedInteger.length() * 2;
    }
}
