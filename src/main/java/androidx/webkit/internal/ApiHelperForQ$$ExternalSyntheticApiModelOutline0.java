/*
 * Static helpers that each make one platform object in a single call: a cached lookup by class,
 * and builders for audio playback capture, editing-ended metrics events and media item info. They
 * share no state and need no call order.
 */
package androidx.webkit.internal;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.metrics.EditingEndedEvent;
import android.media.metrics.MediaItemInfo;
import android.media.projection.MediaProjection;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final /* synthetic */ class ApiHelperForQ$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Object getCached(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class cls) {
        // Delegates straight to the cache's get, so any lookup or creation happens there.
        return classValueCtorCache$cache$1.get(cls);
    }

    public static /* synthetic */ AudioPlaybackCaptureConfiguration.Builder newAudioPlaybackCaptureConfigurationBuilder(MediaProjection mediaProjection) {
        // The builder is tied to the given projection, whose playback it will capture.
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static /* synthetic */ EditingEndedEvent.Builder newEditingEndedEventBuilder(int i) {
        // The int is passed unchanged as the builder's final-state argument.
        return new EditingEndedEvent.Builder(i);
    }

    public static /* synthetic */ MediaItemInfo.Builder newMediaItemInfoBuilder() {
        return new MediaItemInfo.Builder();
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static /* synthetic */ void noOp() {
    }
}
