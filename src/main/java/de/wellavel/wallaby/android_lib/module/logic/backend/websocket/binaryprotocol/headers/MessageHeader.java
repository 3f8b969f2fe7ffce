/*
 * Reads and writes the 8-byte header of a binary websocket message. It holds a command code from
 * the COMMAND_ constants, then a size, and each is kept as a 4-byte little-endian
 * BinaryUnsignedInteger.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.headers;

import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.datatypes.BinaryUnsignedInteger;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class MessageHeader extends Binary {
    public static final int COMMAND_JSON = 0;
    public static final int COMMAND_FILE_HEADER = 1;
    public static final int COMMAND_FILE_CHUNK_REQUEST = 2;
    public static final int COMMAND_FILE_CHUNK = 3;
    public static final int COMMAND_FILE_RECEIVED = 4;
    public static final int COMMAND_FILE_CHUNK_NOT_FOUND = 5;
    public static final int COMMAND_FILE_RECEIVED_SAVE = 6;

    private BinaryUnsignedInteger command;
    private BinaryUnsignedInteger size;

    public long getCommand() {
        return command.getValue();
    }

    public long getSize() {
        return size.getValue();
    }

    /**
     * The command is taken from the start of the array and the size from the bytes after it, in
     * the same order toBytes writes them.
     */
    public MessageHeader(byte[] bytes) {
        command = new BinaryUnsignedInteger(copy(bytes, 0, BinaryUnsignedInteger.length()));
        size = new BinaryUnsignedInteger(copy(bytes, BinaryUnsignedInteger.length(), BinaryUnsignedInteger.length() * 2));
    }

    /**
     * A command outside 0 to 6 is only logged, and the header is still built with it. A negative
     * size widens to a negative long, and toBytes keeps its low four bytes, so -1 is written as FF
     * FF FF FF.
     */
    public MessageHeader(int command, int size) {
        if (command > COMMAND_FILE_RECEIVED_SAVE || command < COMMAND_JSON) {
            Logging.error("Invalid command.");
        }
        this.command = new BinaryUnsignedInteger(command);
        this.size = new BinaryUnsignedInteger(size);
    }

    /**
     * The command's four bytes go first and the size's four bytes second, giving length() bytes in
     * all.
     */
    public byte[] toBytes() {
        return concat(command.toBytes(), size.toBytes());
    }

    public static int length() {
        return BinaryUnsignedInteger.length() * 2;
    }
}
