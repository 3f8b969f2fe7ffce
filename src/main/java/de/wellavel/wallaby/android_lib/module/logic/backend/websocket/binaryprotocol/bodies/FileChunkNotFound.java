/*
 * Body holding one BinaryUUID, so its bytes and length() are exactly those of the UUID.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUUID;

/**
 * Body naming a transfer, by its uuid, whose chunk could not be served.
 */
public class FileChunkNotFound extends Binary {
    private BinaryUUID uuid;

    public String getUuid() {
        return uuid.getUuid();
    }

    public FileChunkNotFound(byte[] bytes) {
        // Only the first BinaryUUID.length() bytes are read; anything after is ignored.
        uuid = new BinaryUUID(copy(bytes, 0, BinaryUUID.length()));
    }

    public FileChunkNotFound(String uuid) {
        this.uuid = new BinaryUUID(uuid);
    }

    public byte[] toBytes() {
        return uuid.toBytes();
    }

    public static int length() {
        return BinaryUUID.length();
    }
}
