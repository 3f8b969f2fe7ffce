/*
 * Uploads either a cached file or an in-memory buffer to the server, driven by the server's chunk
 * requests. start sends a binary file header carrying the uuid, the size and the deflated JSON
 * header. The server then calls receiveFileChunkRequest for each slice, which reads that range
 * from the file or buffer and sends it back as a FILE_CHUNK. receivedFileReceivedSaveWithHeader
 * reports the result, closes the file and unregisters, while cancel unregisters and notifies
 * early. Progress messages are posted on the UI thread.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.WebSocket;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunk;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunkRequest;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileHeader;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.headers.MessageHeader;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class FileUpload extends FileLoad {

    private static final String FILE_NAME = "filename";

    private  String filePath;
    private RandomAccessFile uploadFile;
    /**
     * In-memory source; when it is set, uploadFile stays null and reads go to the buffer.
     */
    private ByteBuffer data;

    /**
     * The uuid is set before openFile because a failed open calls cancel, which unregisters by
     * uuid. With a buffer, fileSize is the buffer's limit, and the name is the current millis plus
     * ".jpeg".
     */
    public FileUpload(WebSocket webSocket, String path, ByteBuffer data) {
      super(webSocket);
      this.uuid = UUID.randomUUID().toString();
      this.filePath = path;

      this.header = new JsonData();
      this.progress = 0.0f;

      if (data == null) {
        this.openFile();
        this.header.writeValue(FILE_NAME, path);
      } else {
        this.data = data;
        this.fileSize = data.limit();
        this.header.writeValue(FILE_NAME, System.currentTimeMillis() + ".jpeg");
      }

    }

    /**
     * Closes a file that neither finishing nor cancel has closed, ignoring close errors.
     */
    @Override
    protected void finalize() throws Throwable {
      if (this.uploadFile != null) {
        try {
          this.uploadFile.close();
        } catch (IOException e) {
          // Do nothing.
        }
      }
      super.finalize();
    }

    /**
     * False when the file to upload could not be opened, which cancelled the upload.
     */
    public boolean isOpen() {
      return this.data != null || this.uploadFile != null;
    }

    /**
     * The header payload is the JSON header deflated; FileHeader records its length, so the binary
     * message is header bytes followed by the payload.
     */
    public void start() {
      byte[] payload = ZippedData.deflate(this.header);
      FileHeader header = new FileHeader(this.uuid, this.fileSize, payload.length);
      byte[] bytes = Binary.concat(header.toBytes(), payload);

      if (Logging.hasDebugLogLevel()) {
        Logging.debug("Sending file header: " + header.getUuid());
      }

      MessageHeader messageHeader = new MessageHeader(MessageHeader.COMMAND_FILE_HEADER, bytes.length);
      this.webSocket.sendBinaryMessageWithCommand(messageHeader, bytes);

    }

    /**
     * Can run from the constructor through openFile, so it only relies on uuid, filePath and
     * webSocket being set; uploadFile is nulled so isOpen reports false.
     */
    public void cancel() {
      this.webSocket.removeOpenFileUploadsByUUID(this.uuid);
      if (this.uploadFile != null) {
        try {
          this.uploadFile.close();
        } catch (IOException e) {
          // Do nothing.
        }
      }
      this.uploadFile = null;
      JsonData message = new JsonData();
      message.writeValue("path", this.filePath);
      webSocket.getModuleManager().sendMessage("uploadFileCancel", message);
    }

    public void receiveFileChunkRequest(FileChunkRequest request) {
      // Rejects ranges past the end: with fileSize 1000, offset 900 and size 200, 1100 exceeds
      // 1000 and nothing is sent.
      if (this.fileSize < request.getOffset() + request.getSize()) {
        Logging.warn("Server requested file chunk at offset:" + request.getOffset() + " with size:" + request.getSize() + ", which exceeds file size:" + this.fileSize);
        return;
      }

      // Progress counts the bytes before this chunk, so offset 500 of 1000 reports 0.5, and only
      // the finish message reports 1.
      this.progress = (float)request.getOffset() / (float)this.fileSize;
      this.updateProgress();

      byte[] content;
      try {
        // The chunk must fit in one byte array, whose length is an int.
        if (request.getSize() > Integer.MAX_VALUE) {
          Logging.error("File chunk size is bigger than max (" + Integer.MAX_VALUE + ")");
          return;
        }

        content = new byte[(int)request.getSize()];
        // The file path seeks and reads the exact range; readFully throws if fewer bytes are
        // available, which ends in the catch below.
        if (this.data == null) {
          this.uploadFile.seek(request.getOffset());
          this.uploadFile.readFully(content, 0, (int)request.getSize());
        } else {
          ((Buffer) this.data).position((int) request.getOffset());
          // The buffer's position is set before each read because get advances it, so requests may
          // come in any order.
          this.data.get(content, 0, (int) request.getSize());
        }
      } catch (Exception e) {
        Logging.warn("Could not read file chunk from file at offset: " + request.getOffset() + " with size: " + request.getSize() + ", which exceeds file size: " + fileSize);
        return;
      }
      // The chunk echoes the request's uuid, offset and size, so the server can match it to its
      // request.
      FileChunk fileChunkHeader = new FileChunk(request.getUuid(), request.getOffset(), request.getSize());
      byte[] bytes = Binary.concat(fileChunkHeader.toBytes(), content);

      if (Logging.hasDebugLogLevel()) {
        Logging.debug("Sending file chunk at offset: " + fileChunkHeader.getOffset()  + "  with size: " + fileChunkHeader.getSize());
      }

      MessageHeader messageHeader = new MessageHeader(MessageHeader.COMMAND_FILE_CHUNK, bytes.length);
      this.webSocket.sendBinaryMessageWithCommand(messageHeader, bytes);
    }

    /**
     * Payload may be null; cacheId and file are then left out of the message.
     */
    public void receivedFileReceivedSaveWithHeader(JsonData payload) {
        String cacheId = null;
        JsonData file = null;
        if (payload != null) {
            cacheId = payload.obtainStringWithPath("cacheId");
            file = payload.obtainDictionaryWithPath("file");
        }

        // Forces a final 1.0 progress report before the finished message.
        this.progress = 1.0f;
        this.updateProgress();

        JsonData message = new JsonData();
        message.writeValue("filePath", this.filePath);
        if (cacheId != null) {
          message.writeValue("cacheID", cacheId);
        }
        if (file != null) {
          message.writeValue("file", file);
        }

        // The in-memory buffer is handed back with the finished message.
        if(data != null) {
          message.writeCustomObject("data", data);
        }

        webSocket.getModuleManager().sendMessage("uploadFileFinished", message);

        if (this.uploadFile != null) {
          try {
            this.uploadFile.close();
          } catch (IOException e) {
            Logging.error("Could not close file: " + this.filePath);
          }
        }

        // Unregistering comes last, after the finished message has been sent and the file closed.
        this.webSocket.removeOpenFileUploadsByUUID(this.uuid);
    }

    private void updateProgress() {
      // The runnable reads progress when it runs, so it may report a value set after this call.
      WallabyApplication.runOnUIThread(new Runnable() {
        @Override
        public void run() {
          JsonData message = new JsonData();
          message.writeValue("filePath", FileUpload.this.filePath);
          message.writeValue("progress", FileUpload.this.progress);

          webSocket.getModuleManager().sendMessage("uploadFileProgress", message);
        }
      });
    }

    /**
     * On a missing or unreadable file it calls cancel and leaves uploadFile null, so isOpen
     * returns false for file uploads.
     */
    private void openFile() {
      File file = BaseApplication.getFileHandler().load(this.filePath, FileHandler.FILE_CACHE);
      if (!file.exists()) {
        Logging.error("Could not open file to upload");
        this.cancel();
        return;
      }

      try {
        this.uploadFile = new RandomAccessFile(file, "r");
        this.fileSize = this.uploadFile.length();
      } catch (FileNotFoundException e) {
        Logging.error("Could not open file to upload");
        this.cancel();
      } catch (IOException e) {
        Logging.error("Could not get filesize");
        this.cancel();
      }
    }
}
