/*
 * Plays a short feedback sound on playSound messages: type ok plays the ok resource, and any other
 * non-empty type plays the error resource. Playback runs on the UI thread, either directly or
 * posted there. One MediaPlayer is kept and replaced on each call.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.media.MediaPlayer;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class Sound extends MessageModule {

    private static final String OK = "ok";

    private static final String TYPE = "type";

    /**
     * Holds only the player for the latest sound. It is released before a new one is created, so a
     * new request cuts off a sound that is still playing.
     */
    private MediaPlayer mediaPlayer;

    public Sound(Application application, ModuleManager moduleManager,
                 JsonData settings) {
        super(application, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("playSound");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("playSound")) {
            handlePlaySound(payload);
        }
    }

    private void handlePlaySound(JsonData jsonData) {
        final String type = jsonData.obtainNonEmptyStringWithPath(TYPE);
        // An empty type is rejected with a log entry and no sound is played.
        if (type.length() == 0) {
            Logging.missingParameter(TYPE);
            return;
        }
        handlePlaySound(type);
    }

    private void handlePlaySound(final String type) {
        // When already on the UI thread, the sound plays at once instead of being posted to run
        // later.
        if (WallabyApplication.runningOnUIThread()) {
            this.playSound(type);
        } else {
            WallabyApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    playSound(type);
                }
            });
        }
    }

    public void playSound(String type) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
        }
        if (type.equals(OK)) {
            // MediaPlayer.create returns null when the resource cannot be prepared, so the null
            // check below guards start.
            this.mediaPlayer = MediaPlayer.create(application, R.raw.ok);
        } else {
            this.mediaPlayer = MediaPlayer.create(application, R.raw.error);
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }
    }

}
