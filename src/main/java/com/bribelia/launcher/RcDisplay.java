/*
 * Implements the framework's remote-control display binder stub and passes each update to the
 * RcCallback given at construction, leaving out the generationId argument.
 */
package com.bribelia.launcher;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.IRemoteControlDisplay;
import android.os.Bundle;

/**
 * Remote control display that forwards the metadata, artwork and playback
 * state it receives to an RcCallback. */
public class RcDisplay extends IRemoteControlDisplay.Stub {
    private final RcCallback cb;

    public RcDisplay(RcCallback cb) {
        this.cb = cb;
    }

    public void setCurrentClientId(int generationId, PendingIntent clientIntent, boolean clearing) {
        cb.clientId(clientIntent, clearing);
    }

    public void setPlaybackState(int generationId, int state, long when) {
        // This overload carries no position, so -1 is passed as posMs; the five-argument overload
        // forwards the real position.
        cb.playbackState(state, -1);
    }

    public void setMetadata(int generationId, Bundle metadata) {
        cb.metadata(metadata);
    }

    public void setArtwork(int generationId, Bitmap artwork) {
        cb.artwork(artwork);
    }

    public void setAllMetadata(int generationId, Bundle metadata, Bitmap artwork) {
        cb.allMetadata(metadata, artwork);
    }

    /**
     * isNew is dropped, so both clientId overloads report the same way.
     */
    public void setCurrentClientId(int generationId, PendingIntent clientIntent, boolean clearing, boolean isNew) {
        cb.clientId(clientIntent, clearing);
    }

    public void setPlaybackState(int generationId, int state, long when, long posMs, float speed) {
        cb.playbackState(state, posMs);
    }

    /**
     * Transport flags and enable changes are received and ignored.
     */
    public void setTransportControlFlags(int generationId, int flags) {
    }

    public void setEnabled(boolean enabled) {
    }
}
