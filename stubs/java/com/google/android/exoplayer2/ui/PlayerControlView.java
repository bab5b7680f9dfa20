// Stand-in for ExoPlayer's PlayerControlView: a plain bar with the position (as the time of day from epgInfo's "inicio") and a progress bar; shows, hides after its timeout and tells its listener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.HashMap;

public class PlayerControlView extends LinearLayout {
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /** "inicio": the start of the played window, in epoch seconds. */
    public HashMap<String, Long> epgInfo;
    private final TextView time;
    private final ProgressBar progress;
    private final Runnable hideAction = this::hide;
    private final Runnable updateAction = new Runnable() {
        @Override
        public void run() {
            // Refreshes only while playWhenReady, so a paused player keeps its last shown
            // position; the loop stops once the bar is hidden.
            if (player != null && player.getPlayWhenReady()) showPosition(player.getCurrentPosition());
            if (isVisible()) postDelayed(this, 1000);
        }
    };
    private SimpleExoPlayer player;
    private VisibilityListener visibilityListener;
    private int showTimeoutMs = 5000;

    public PlayerControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC000000);
        setPadding(32, 16, 32, 16);
        time = new TextView(context);
        time.setTextColor(Color.WHITE);
        addView(time);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(VISIBLE);
        }
        if (player != null) showPosition(player.getCurrentPosition());
        removeCallbacks(hideAction);
        removeCallbacks(updateAction);
        postDelayed(updateAction, 1000);
        if (showTimeoutMs > 0) postDelayed(hideAction, showTimeoutMs);
    }

    public void hide() {
        removeCallbacks(hideAction);
        removeCallbacks(updateAction);
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(GONE);
        }
    }

    /** Shows the given position without seeking. */
    public void moveProgressViewTo(long positionMs) {
        showPosition(positionMs);
    }

    /**
     * Unlike the library's time bar, this shows a clock time when inicio is set. For example,
     * inicio 3600 s and a position of 90000 ms give 3690000 ms after the epoch, formatted as
     * HH:mm:ss in local time. For live, the bar's maximum runs up to now.
     */
    private void showPosition(long positionMs) {
        Long start = epgInfo == null ? null : epgInfo.get("inicio");
        time.setText(start == null ? DateUtils.formatElapsedTime(positionMs / 1000)
                : DateFormat.format("HH:mm:ss", start * 1000 + positionMs));
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        if (duration == C.TIME_UNSET && start != null) duration = System.currentTimeMillis() - start * 1000;
        progress.setMax((int) Math.max(duration / 1000, 1));
        progress.setProgress((int) (positionMs / 1000));
    }
}
