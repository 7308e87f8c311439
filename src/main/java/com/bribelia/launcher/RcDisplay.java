/*
 * Implements the framework's remote-control display binder stub and passes each update to the
 * RcCallback given at construction, leaving out the generation argument g.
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

    public void setCurrentClientId(int g, PendingIntent i, boolean clearing) {
        cb.clientId(i, clearing);
    }

    public void setPlaybackState(int g, int state, long when) {
        // This overload carries no position, so -1 is passed as posMs; the five-argument overload
        // forwards the real position.
        cb.playbackState(state, -1);
    }

    public void setMetadata(int g, Bundle m) {
        cb.metadata(m);
    }

    public void setArtwork(int g, Bitmap bi) {
        cb.artwork(bi);
    }

    public void setAllMetadata(int g, Bundle m, Bitmap bi) {
        cb.allMetadata(m, bi);
    }

    /**
     * isNew is dropped, so both clientId overloads report the same way.
     */
    public void setCurrentClientId(int g, PendingIntent i, boolean clearing, boolean isNew) {
        cb.clientId(i, clearing);
    }

    public void setPlaybackState(int g, int state, long when, long posMs, float speed) {
        cb.playbackState(state, posMs);
    }

    /**
     * Transport flags and enable changes are received and ignored.
     */
    public void setTransportControlFlags(int g, int f) {
    }

    public void setEnabled(boolean enabled) {
    }
}
