/*
 * Holds a UUID as its canonical string and converts it to and from a 16-byte form. The most
 * significant 64 bits are written first, then the least significant, each big-endian because that
 * is ByteBuffer's default order. The no-argument constructor makes a random UUID.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BinaryUUID extends Binary {
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public BinaryUUID() {
        uuid = UUID.randomUUID().toString();
    }

    public BinaryUUID(String uuid) {
        this.uuid = uuid;
    }

    public BinaryUUID(byte[] bytes) {
        uuid = asUuid(bytes).toString();
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the stored string is not in UUID form.
     */
    public byte[] toBytes() {
        return asBytes(UUID.fromString(uuid));
    }

    private static UUID asUuid(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long firstLong = bb.getLong();
        long secondLong = bb.getLong();
        return new UUID(firstLong, secondLong);
    }
    private static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static int length() {
        return 16;
    }
}
