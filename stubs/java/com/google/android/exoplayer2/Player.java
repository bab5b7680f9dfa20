// Stand-in for ExoPlayer's Player: playback states and the listener the project extends.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares no methods, unlike the library's Player, which declares the whole playback API.
 */
public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int DISCONTINUITY_REASON_SEEK = 1;

    @interface DiscontinuityReason {}

    abstract class DefaultEventListener {
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        public void onPositionDiscontinuity(@DiscontinuityReason int reason) {}

        public void onPlayerError(ExoPlaybackException error) {}

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
    }
}
