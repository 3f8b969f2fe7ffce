/*
 * Downloads a file from the server over the WebSocket's binary protocol into a local cache file,
 * resuming from whatever that file already holds. requestHeader asks for the file by path, and
 * receivedFileHeader stores the uuid and size the server answers with. start then opens the file
 * and calls updateProgress, which reports progress and asks for the next chunk. Each chunk that
 * arrives in receivedFileChunk is appended and leads back into updateProgress, so the local file's
 * length serves as the shared read offset. The chunk size is kept on the WebSocket and adapts to
 * the measured speed and to timeouts.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.WebSocket;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunk;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunkRequest;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileHeader;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.headers.MessageHeader;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.IOException;

public class FileDownload extends FileLoad {

    private String path;
    private String writePath;
    private String cacheId;
    /**
     * started and canceled together decide whether updateProgress keeps requesting chunks or
     * unregisters the download.
     */
    private boolean started = false;
    private boolean canceled = false;
    /**
     * Partially written cache file; its length is both the next request offset and the numerator
     * of the progress value.
     */
    private File writeFile;
    /**
     * Time of the last chunk request; reset to 0 once a chunk has been measured, so each request
     * is timed only once.
     */
    private long requestChunkTime;
    private CancelableTimer chunkRequestTimeout;

    private static final String PATH = "path";
    private static final String UUID = "uuid";
    private static final String CACHE_ID = "cacheID";
    private static final String PROGRESS = "progress";
    private static final String REQUEST_FILE = "requestFile";
    private static final String URL = "url";

    /**
     * cacheID may be null here; receivedFileHeader replaces it with the value from the server's
     * header.
     */
    public FileDownload(WebSocket webSocket, String path, String writePath, String cacheID) {
        super(webSocket);
        this.path = path;
        this.writePath = writePath;
        this.cacheId = cacheID;

        this.chunkRequestTimeout = new CancelableTimer();
    }

    /**
     * Relies on fileSize from receivedFileHeader; if the cache file already has data, the first
     * request starts at its end rather than at 0.
     */
    public void start() {
        this.openFile();
        this.canceled = false;
        this.started = true;
        this.updateProgress();
    }

    /**
     * Finishes, repairs or continues the download depending on how the local length compares with
     * fileSize, and ends by requesting the next chunk or unregistering.
     */
    private void updateProgress() {
        if (this.writeFile == null) {
            Logging.error("Could not open file.");
            return;
        }

        // A length equal to fileSize sends downloadFileFinished and stops without requesting
        // anything more.
        if (writeFile.length() == fileSize) {
            // All done!
            JsonData message = new JsonData();
            message.writeValue(PATH, this.path);
            message.writeValue(UUID, this.uuid);
            if (this.cacheId != null) {
                message.writeValue(CACHE_ID, cacheId);
            }

            webSocket.getModuleManager().sendMessage("downloadFileFinished", message);
            return;

        } else if (writeFile.length() > fileSize) {
            // A local file longer than the announced size cannot be a prefix of it, so it is
            // deleted and recreated empty, and the download continues from offset 0.
            Logging.warn("File size is to big. Restarting download.");
            try {
                this.writeFile.delete();
            } catch (Exception e) {
                Logging.error("Could not delete file.");
                return;
            }
            this.openFile();
        }

        // Guards the division below; without a size the download neither progresses nor
        // unregisters.
        if (fileSize == 0) {
            Logging.error("Empty file size. (" + this.uuid + ")");
            return;
        }

        // For example, 25000 bytes written of 100000 gives a progress of 0.25.
        this.progress = (float)writeFile.length() / fileSize;
        JsonData message = new JsonData();
        message.writeValue(PATH, this.path);
        message.writeValue(PROGRESS, this.progress);
        webSocket.getModuleManager().sendMessage("downloadFileProgress", message);

        // A cancel during a running download clears started, so the next pass arrives here and
        // unregisters instead of requesting again.
        if (started && !canceled) {
            this.requestNextChunk();
        } else {
            this.remove();
        }
    }

    private void remove() {
        this.webSocket.removeOpenFileDownloadsByUUID(this.uuid);
    }

    /**
     * Sends a binary FILE_CHUNK_REQUEST for the bytes after the current end of the local file and
     * arms a 60 second timeout for the answer.
     */
    private void requestNextChunk() {
        if (!this.started) {
            if (this.canceled) {
                this.remove();
            }

            return;
        }

        // The size is capped by the remaining bytes: with fileSize 100000, 90000 written and a
        // chunk size of 65536, it asks for 10000.
        FileChunkRequest chunkRequest = new FileChunkRequest(this.uuid, this.writeFile.length(),
                Math.min(this.webSocket.getCurrentDownloadChunkSize(), this.fileSize - this.writeFile.length()));

        this.requestChunkTime = System.currentTimeMillis();

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("(" + this.uuid + ") Requesting chunk with offset: " + chunkRequest.getOffset() + ", size: " + chunkRequest.getSize());
        }

        byte[] bytes = chunkRequest.toBytes();
        this.webSocket.sendBinaryMessageWithCommand(new MessageHeader(MessageHeader.COMMAND_FILE_CHUNK_REQUEST, bytes.length), bytes);

        // If no data arrived before the timeout, halve the chunk size and ask again.
        final long oldOffset = this.writeFile.length();
        // The captured offset lets the timer detect whether anything was written since; a timeout
        // that fires again halves the chunk size again, for example 131072 to 65536 to 32768.
        this.chunkRequestTimeout.schedule(new Runnable() {
            @Override
            public void run() {
                if (FileDownload.this.writeFile.length() == oldOffset) {
                    FileDownload.this.webSocket.setCurrentDownloadChunkSize(FileDownload.this.webSocket.getCurrentDownloadChunkSize() / 2);
                    Logging.warn("(" + FileDownload.this.uuid + ") Timeout waiting for chunk, restart request with chunk size: " + FileDownload.this.webSocket.getCurrentDownloadChunkSize());
                    FileDownload.this.requestNextChunk();
                }
            }
        }, 60000L);
    }

    /**
     * When no download is running it unregisters at once; otherwise it only clears started and
     * leaves the unregistering to the next updateProgress or requestNextChunk.
     */
    public void cancel() {
        this.canceled = true;
        if (!this.started) {
            this.remove();
        } else {
            this.started = false;
        }
    }

    public void receivedFileHeader(FileHeader header, JsonData payload) {
        this.uuid = header.getUuid();
        this.fileSize = header.getFileSize();
        this.header = payload;
        // Overwrites any cacheID given to the constructor, possibly with null.
        this.cacheId = payload.obtainStringWithPath(CACHE_ID);

        JsonData message = new JsonData();
        message.writeValue(PATH, this.path);
        message.writeValue(UUID, this.uuid);
        if (this.cacheId != null) {
            message.writeValue(CACHE_ID, this.cacheId);
        }

        webSocket.getModuleManager().sendMessage("downloadFileHeader", message);
    }

    public void receivedFileChunk(FileChunk header, byte[] fileChunk) {
        // Chunks are only appended in order; a chunk whose offset is not the current end is
        // dropped and the pending timeout stays armed.
        if (header.getOffset() != writeFile.length()) {
            Logging.error("(" + this.uuid + ") Wrong chunk received. Current position: " + this.writeFile.length() + ", chunk offset: " + header.getOffset());
            return;
        }

        // Stops the timeout so it does not halve the chunk size for a chunk that did arrive.
        this.chunkRequestTimeout.cancel();

        if (this.requestChunkTime != 0) {
            // At least one millisecond, so a chunk that came at once does not count as infinitely fast.
            long downloadTime = Math.max(1, System.currentTimeMillis() - this.requestChunkTime);
            this.requestChunkTime = 0;

            // Adapt the chunk size to the measured download speed (bytes per second).
            if (header.getSize() == this.webSocket.getCurrentDownloadChunkSize()) {
                // For example, 65536 bytes received 500 ms after the request gives 65536 * 1000 /
                // 500 = 131072, the next chunk size. A shorter last chunk does not match the
                // current size and leaves it unchanged.
                this.webSocket.setCurrentDownloadChunkSize((int)((float)header.getSize() * 1000f / downloadTime));
            }
        }

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("(" + this.uuid + ") Writing chunk file at offset: " + this.writeFile.length() + ", size: " + header.getSize());
        }

        // If the append fails, progress is not updated and no further chunk is requested.
        if (!BaseApplication.getFileHandler().write(fileChunk, this.writeFile, FileHandler.APPEND)) {
            return;
        }

        this.updateProgress();
    }

    /**
     * First step of a download: the server's answer leads to receivedFileHeader.
     */
    public void requestHeader() {
        JsonData payload = new JsonData();
        payload.writeValue(URL, this.path);
        if (this.cacheId != null) {
            payload.writeValue(CACHE_ID, this.cacheId);
        }

        webSocket.sendMessage(REQUEST_FILE, payload);
    }

    /**
     * Loads the target from the file cache and creates it empty if it is not there; a failure to
     * create it is only logged.
     */
    private void openFile() {
        this.writeFile = BaseApplication.getFileHandler().load(this.writePath, FileHandler.FILE_CACHE);
        if (!this.writeFile.exists()) {
            try {
                this.writeFile.createNewFile();
            } catch (IOException e) {
                Logging.error(e.getMessage());
            }
        }
    }
}
