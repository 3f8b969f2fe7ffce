/*
 * Holds the state a file download and a file upload share over one WebSocket: uuid, size, JSON
 * header and progress.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.WebSocket;

public abstract class FileLoad {
    public String uuid;
    public WebSocket webSocket;
    public long fileSize;
    public JsonData header;
    public float progress;

    public FileLoad(WebSocket webSocket)
    {
        this.webSocket = webSocket;
    }

    public abstract void start();
    public abstract void cancel();
}
