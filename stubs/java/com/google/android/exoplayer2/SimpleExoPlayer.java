// Stand-in for ExoPlayer's SimpleExoPlayer: loads the source's HLS playlist over HTTP (live or its length, its languages) and keeps a clock; it decodes nothing.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleExoPlayer implements Player {
    private static final Pattern TYPE = Pattern.compile("[:,]TYPE=\"?([^\",]*)");
    private static final Pattern LANGUAGE = Pattern.compile("[:,]LANGUAGE=\"?([^\",]*)");

    private final DefaultTrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DefaultEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = () -> setState(STATE_ENDED);
    private MediaSource source;
    private ExoPlaybackException error;
    private int state = STATE_IDLE, generation;
    private boolean playWhenReady, running, sought;
    private long duration = C.TIME_UNSET, basePosition, baseTime;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(DefaultEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DefaultEventListener listener) {
        listeners.remove(listener);
    }

    /** The Uri of the media last prepared (null before any). */
    public Uri getCurrentUri() {
        return source == null ? null : source.uri;
    }

    public int getPlaybackState() {
        return state;
    }

    public ExoPlaybackException getPlaybackError() {
        return error;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** The finished playlist's length in ms; C.TIME_UNSET while unknown or live. */
    public long getDuration() {
        // For a live stream the library instead reports the window's length.
        return duration;
    }

    /**
     * The position is carried forward by the wall clock since the last mark, not read from a
     * renderer as in the library. For example, a base of 4000 ms and 1500 ms of running gives
     * 5500, capped at the duration.
     */
    public long getCurrentPosition() {
        long p = running ? basePosition + SystemClock.elapsedRealtime() - baseTime : basePosition;
        return duration == C.TIME_UNSET ? p : Math.min(p, duration);
    }

    /**
     * Changing this notifies no listener here, whereas the library calls onPlayerStateChanged with
     * the new value.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        mark();
        this.playWhenReady = playWhenReady;
        schedule();
    }

    public void seekTo(long positionMs) {
        sought = true;
        basePosition = Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        baseTime = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) setState(STATE_READY);
        else schedule();
        for (DefaultEventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    }

    public void prepare(final MediaSource source) {
        this.source = source;
        final int gen = ++generation;
        handler.removeCallbacksAndMessages(null);
        error = null;
        duration = C.TIME_UNSET;
        basePosition = 0;
        running = false;
        sought = false;
        trackSelector.setCurrentMappedTrackInfo(null);
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                final Playlist p = load(source);
                handler.post(() -> { if (gen == generation) loaded(p); });
            } catch (final IOException e) {
                handler.post(() -> { if (gen == generation) failed(e); });
            }
        }, "SimpleExoPlayer").start();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        generation++;
        listeners.clear();
        mark();
        state = STATE_IDLE;
        running = false;
        trackSelector.setCurrentMappedTrackInfo(null);
    }

    private void loaded(Playlist p) {
        duration = p.duration;
        if (!sought) basePosition = p.start;
        // As HLS does, each subtitle rendition is a group of its own.
        List<TrackGroup> legendas = new ArrayList<>();
        for (Format f : p.text) legendas.add(new TrackGroup(f));
        TrackGroupArray audio = group(p.audio), text = new TrackGroupArray(legendas.toArray(new TrackGroup[0]));
        trackSelector.setCurrentMappedTrackInfo(p.audio.isEmpty() && p.text.isEmpty() ? null
                : new MappedTrackInfo(new int[]{C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}, new TrackGroupArray[]{audio, text}));
        List<TrackGroup> all = new ArrayList<>();
        for (TrackGroupArray a : new TrackGroupArray[]{audio, text}) for (int i = 0; i < a.length; i++) all.add(a.get(i));
        TrackGroupArray groups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
        for (DefaultEventListener l : listeners) l.onTracksChanged(groups, new TrackSelectionArray());
        setState(STATE_READY);
    }

    private void failed(IOException e) {
        error = ExoPlaybackException.createForSource(e);
        setState(STATE_IDLE);
        for (DefaultEventListener l : listeners) l.onPlayerError(error);
    }

    private void setState(int state) {
        mark();
        this.state = state;
        schedule();
        for (DefaultEventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    /** Freezes the clock at the current position. */
    private void mark() {
        basePosition = getCurrentPosition();
        baseTime = SystemClock.elapsedRealtime();
    }

    /** Runs the clock while playing and ready, and plans the end of a finished playlist. */
    private void schedule() {
        running = playWhenReady && state == STATE_READY;
        handler.removeCallbacks(end);
        if (running && duration != C.TIME_UNSET) handler.postDelayed(end, duration - basePosition);
    }

    private static TrackGroupArray group(List<Format> formats) {
        return formats.isEmpty() ? new TrackGroupArray() : new TrackGroupArray(new TrackGroup(formats.toArray(new Format[0])));
    }

    /**
     * Reads only the playlist at the Uri and follows no variant it lists, unlike the library,
     * which goes on to a media playlist. A master playlist therefore yields no segments and,
     * lacking #EXT-X-ENDLIST, counts as live.
     */
    private static Playlist load(MediaSource source) throws IOException {
        Playlist p = new Playlist();
        long total = 0;
        List<Long> segments = new ArrayList<>();
        boolean finished = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                source.dataSourceFactory.createDataSource().open(source.uri), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    segments.add(total);
                    total += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    finished = true;
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Matcher t = TYPE.matcher(line), l = LANGUAGE.matcher(line);
                    if (t.find() && l.find()) {
                        if (t.group(1).equals("AUDIO")) p.audio.add(new Format(l.group(1)));
                        else if (t.group(1).equals("SUBTITLES")) p.text.add(new Format(l.group(1)));
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Playlist inválida: " + source.uri, e);
        }
        p.duration = finished ? total : C.TIME_UNSET;
        // A live window starts at its default position, the third segment from its end; a finished one at 0.
        p.start = finished || segments.size() < 3 ? 0 : segments.get(segments.size() - 3);
        return p;
    }

    private static final class Playlist {
        long duration, start;
        final List<Format> audio = new ArrayList<>(), text = new ArrayList<>();
    }
}
