/*
 * Receives the remote-control display's client changes, playback state with position, metadata and
 * artwork, either as separate calls or combined in allMetadata.
 */
package com.bribelia.launcher;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Receives the media state forwarded by the remote control display. */
public interface RcCallback {
    void clientId(PendingIntent intent, boolean clearing);

    void playbackState(int state, long posMs);

    void metadata(Bundle md);

    void artwork(Bitmap art);

    void allMetadata(Bundle md, Bitmap art);
}
