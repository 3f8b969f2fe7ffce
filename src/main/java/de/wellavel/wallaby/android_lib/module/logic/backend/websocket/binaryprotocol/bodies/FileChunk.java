package de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies;

/**
 * Body of a file chunk: the same uuid, offset and size as the request it answers; the chunk's
 * bytes follow.
 */
public class FileChunk extends FileChunkRequest {

    public FileChunk(byte[] bytes) {
        super(bytes);
    }

    public FileChunk(String uuid, long offset, long size) {
        super(uuid, offset, size);
    }
}
