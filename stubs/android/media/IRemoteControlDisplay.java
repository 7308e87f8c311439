/*
 * Compile-only stand-in for the hidden framework interface android.media.IRemoteControlDisplay,
 * which RcDisplay implements. It holds only what RcDisplay needs to compile; the build deletes its
 * classes after compiling, so it is never packaged: on a device the framework's own copy is used.
 */
package android.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface IRemoteControlDisplay extends android.os.IInterface {
    void setCurrentClientId(int g, PendingIntent i, boolean clearing);

    void setPlaybackState(int g, int state, long when);

    void setMetadata(int g, Bundle m);

    void setArtwork(int g, Bitmap bi);

    void setAllMetadata(int g, Bundle m, Bitmap bi);

    abstract class Stub extends android.os.Binder implements IRemoteControlDisplay {
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
