/*
 * Fetches and demuxes media through an Android MediaExtractor and feeds its samples into per-track
 * queues. The blocking extractor calls (setDataSource, seekTo and advance) run on
 * AsyncTask.SERIAL_EXECUTOR, so they run one after another. Each one posts a callback to the
 * backend thread, and all state changes happen there. A seekTo or close that arrives while one of
 * these calls is in flight only changes the state. The callback then applies the latest position
 * or performs the release. Tracks report an empty or low queue, which restarts the loop of read
 * sample, advance and read again until every active track is full.
 */
package com.opera.sdk.uva.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;

import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

/**
 * A data source implementation based on a {@code MediaExtractor}.
 * <p>
 * Apart from the work posted to the serial executor, all methods must be called on the backend
 * thread.
 */
@JNINamespace("uvabackend::media")
/* package */ class MediaExtractorDataSource implements DataSource {

    /**
     * Each name gives the phase (PREPARING, PREPARED, SEEKING, RELEASING) and the asynchronous
     * step in flight. ONGOING_SEEK means a seek came in during preparation and makes
     * finalizeBuffering also report onPrepared. PENDING_SEEK means the step in flight uses an
     * outdated position, so its callback must start a new seek. RELEASING_* means close came while
     * a step was running, and the release is left to that step's callback.
     */
    private enum State {
        IDLE,
        PREPARING_SETTING_DATA_SOURCE,
        PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK,
        PREPARING_SETTING_PLAYBACK_POSITION,
        PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK,
        PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK,
        PREPARING_BUFFERING_DATA,
        PREPARING_BUFFERING_DATA_ONGOING_SEEK,
        PREPARING_BUFFERING_DATA_PENDING_SEEK,
        PREPARED,
        PREPARED_BUFFERING_DATA,
        PREPARED_BUFFERING_DATA_PENDING_SEEK,
        PREPARED_BUFFERING_MORE_DATA,
        PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK,
        SEEKING_SETTING_PLAYBACK_POSITION,
        SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK,
        SEEKING_BUFFERING_DATA,
        SEEKING_BUFFERING_DATA_PENDING_SEEK,
        RELEASING_SETTING_DATA_SOURCE,
        RELEASING_SETTING_PLAYBACK_POSITION,
        RELEASING_BUFFERING_DATA,
        RELEASED,
        ERROR
    }

    /**
     * Creates a new {@code MediaExtractorDataSource} from source parameters passed by JNI.
     *
     * @param url the URL of the media source.
     * @param cookies cookies for this media source.
     * @param userAgent the user agent string to use for this media source. May be {@code null}.
     * @param sourceId the ID of the source.
     * @return the new data source.
     */
    @CalledByNative
    private static MediaExtractorDataSource create(
            String url, String cookies, String userAgent, long sourceId) {
        Log.d("media_MediaExtractorDataSource",
                "create(): url=" + url
                        + ", cookies=" + cookies
                        + ", userAgent=" + userAgent
                        + ", sourceId=" + sourceId);
        return new MediaExtractorDataSource(url, cookies, userAgent, sourceId);
    }

    private final long sourceId;
    /**
     * Keyed by the extractor's track index and holding only tracks of a supported type. Because it
     * is a TreeMap, iteration and getTracks follow ascending index order.
     */
    private final Map<Integer, MediaExtractorTrack> tracks;
    private final String url;
    /**
     * Passed with the URL to MediaExtractor.setDataSource. A null cookies string is stored as a
     * null value, which HashMap allows.
     */
    private final Map<String, String> headers;

    private DataSourceListener listener;
    private MediaExtractor extractor;
    /**
     * Scratch buffer for one sample read from the extractor. It is allocated at 65536 bytes in
     * open, doubled on demand, and its bytes are copied into a pooled sample before the next read.
     */
    private ByteBuffer sampleBuffer;
    /**
     * In seconds. seekTo overwrites it while a step is in flight, so the seek that follows uses
     * the most recent target.
     */
    private double playbackPosition;

    // Expressed in seconds.
    private double duration;

    // Expressed in seconds.
    private double bufferedTime;

    /**
     * Read and written only on the backend thread. The executor runnables only touch the
     * extractor.
     */
    private State state;

    // Must only be called from create().
    private MediaExtractorDataSource(String url, String cookies, String userAgent, long sourceId) {
        Log.d("media_MediaExtractorDataSource",
                "MediaExtractorDataSource(): url=" + url
                        + ", cookies=" + cookies
                        + ", userAgent=" + userAgent
                        + ", sourceId=" + sourceId);
        this.sourceId = sourceId;
        this.url = url;
        headers = new HashMap<>();
        headers.put("Cookie", cookies);
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
            headers.put("X-User-Agent", userAgent);
        }
        tracks = new TreeMap<>();

        listener = null;
        extractor = null;
        sampleBuffer = null;
        playbackPosition = 0;
        duration = 0;
        // NaN means there is no estimate yet. setPlaybackPosition resets it to NaN, since cache
        // figures from the old position no longer apply.
        bufferedTime = Double.NaN;

        state = State.IDLE;
    }

    // DataSource implementation

    /**
     * Opens this source.
     *
     * @param playbackPosition   the position in seconds at which playback should start.
     * @param preselectedTracks  the IDs of the tracks that should be selected. If null, all tracks
     *                           will be selected.
     * @param listener           the listener that will receive events from this source.
     */
    @Override
    public void open(final double playbackPosition, final List<String> preselectedTracks,
                     DataSourceListener listener) {
        Log.d("media_MediaExtractorDataSource",
                "prepare(): position=" + playbackPosition
                        + ", preselectedTrackIds=" + preselectedTracks
                        + ", listener=" + listener);
        // All state is read here without locks, so calls from another thread are rejected.
        ThreadUtils.throwIfNotOnBackendThread();

        if (state != State.IDLE) {
            throwIllegalState();
        }

        this.playbackPosition = playbackPosition;
        this.listener = listener;

        // Created here and released only by internalRelease, which is why close in IDLE skips
        // internalRelease.
        extractor = new MediaExtractor();

        sampleBuffer = ByteBuffer.allocate(65536);

        this.listener.onDurationChanged(sourceId);

        // Set before the task is queued, so a seekTo or close arriving before the callback sees a
        // preparing state.
        state = State.PREPARING_SETTING_DATA_SOURCE;

        // Assigns the data source on the serial executor and reports the result on the backend
        // thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // setDataSource can block on network I/O, so it runs on the executor and never
                    // on the backend thread.
                    extractor.setDataSource(url, headers);
                    ThreadUtils.postOnBackendThread(new Runnable() {
                        @Override
                        public void run() {
                            // The preselected IDs are captured here and used only once the track
                            // list can be built.
                            onSetDataSourceFinished(preselectedTracks);
                        }
                    });
                } catch (IOException e) {
                    Log.e("media_MediaExtractorDataSource", "Error while setting data source", e);
                    ThreadUtils.postOnBackendThread(new Runnable() {
                        @Override
                        public void run() {
                            onSetDataSourceError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Closes this source.
     */
    @Override
    public void close() {
        Log.d("media_MediaExtractorDataSource", "release()");
        ThreadUtils.throwIfNotOnBackendThread();

        // States with an asynchronous step in flight only move to the matching RELEASING state,
        // because the extractor is still in use on the executor. The callback for that step calls
        // internalRelease. PREPARED and ERROR have nothing in flight, so they release at once.
        // IDLE has no extractor yet. A second close, made in a RELEASING or RELEASED state, falls
        // to default and throws.
        switch (state) {
            case IDLE:
                state = State.RELEASED;
                break;
            case PREPARING_SETTING_DATA_SOURCE:       // onSetDataSourceFinished() or
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK: // onSetDataSourceError()
                state = State.RELEASING_SETTING_DATA_SOURCE;
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION: // onPlaybackPositionSet()
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK: // onPlaybackPositionSet()
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK: // onPlaybackPositionSet()
            case SEEKING_SETTING_PLAYBACK_POSITION:     // onPlaybackPositionSet()
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK: // onPlaybackPositionSet()
                state = State.RELEASING_SETTING_PLAYBACK_POSITION;
                break;
            case PREPARING_BUFFERING_DATA:      // onAdvanceFinished()
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:  // onAdvanceFinished()
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:  // onAdvanceFinished()
            case PREPARED_BUFFERING_DATA:        // onAdvanceFinished()
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:    // onAdvanceFinished()
            case PREPARED_BUFFERING_MORE_DATA:      // onAdvanceFinished()
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK: // onAdvanceFinished()
            case SEEKING_BUFFERING_DATA:     // onAdvanceFinished()
            case SEEKING_BUFFERING_DATA_PENDING_SEEK: // onAdvanceFinished()
                state = State.RELEASING_BUFFERING_DATA;
                break;
            case PREPARED:
            case ERROR:
                state = State.RELEASED;
                internalRelease();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Seeks this source.
     *
     * @param playbackPosition   the target position, in seconds.
     */
    @Override
    public void seekTo(double playbackPosition) {
        Log.d("media_MediaExtractorDataSource", "seekTo(): position=" + playbackPosition);
        ThreadUtils.throwIfNotOnBackendThread();

        // Every accepted case stores the new target. While a step is running only the state
        // changes, and the callback for that step starts the actual seek. For example, seekTo(10)
        // and then seekTo(20) during SEEKING_SETTING_PLAYBACK_POSITION leave the state in
        // PENDING_SEEK with position 20. When the seek to 10 returns, onPlaybackPositionSet starts
        // a seek to 20.
        switch (state) {
            case PREPARING_SETTING_DATA_SOURCE:
                // No extra seek is needed because onSetDataSourceFinished starts the first seek,
                // and it reads this updated position.
                state = State.PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION:
                state = State.PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
                // The seek in flight uses the old position, so PENDING_SEEK is needed.
                // onPlaybackPositionSet later restores ONGOING_SEEK, which keeps the flag that
                // makes finalizeBuffering report onPrepared.
                state = State.PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION:
                state = State.SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_BUFFERING_DATA:
                state = State.PREPARING_BUFFERING_DATA_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
                state = State.PREPARING_BUFFERING_DATA_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case PREPARED_BUFFERING_DATA:
                state = State.PREPARED_BUFFERING_DATA_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case PREPARED_BUFFERING_MORE_DATA:
                state = State.PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                listener.onDurationChanged(sourceId);
                break;
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            case SEEKING_BUFFERING_DATA:
                state = State.SEEKING_BUFFERING_DATA_PENDING_SEEK;
                this.playbackPosition = playbackPosition;
                break;
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
                this.playbackPosition = playbackPosition;
                break;
            // Nothing is in flight, so the seek starts immediately. IDLE, ERROR, RELEASING and
            // RELEASED states fall to default and throw.
            case PREPARED:
                state = State.SEEKING_SETTING_PLAYBACK_POSITION;
                this.playbackPosition = playbackPosition;
                listener.onDurationChanged(sourceId);
                setPlaybackPosition();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Returns the tracks available in this source.
     *
     * @return the tracks available in this source.
     */
    @Override
    public Track[] getTracks() {
        Log.d("media_MediaExtractorDataSource", "getTracks()");

        // Returns null while the data source is still being set, because the track map has not
        // been filled yet. In ERROR it returns whatever tracks were built, possibly none. IDLE,
        // RELEASING and RELEASED states throw.
        switch (state) {
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                return null;
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED:
            case ERROR:
                Collection<MediaExtractorTrack> tracksValues = tracks.values();
                return tracksValues.toArray(new Track[tracksValues.size()]);
            default:
                throwIllegalState();
                break;
        }
        return null; // Unreachable
    }

    // -----------------------------------------------------------------------------

    /**
     * Called when the data source has been initialized and is ready to be queried for more data.
     *
     * @param preselectedTrackIds the IDs of the tracks that should be selected.
     */
    private void onSetDataSourceFinished(List<String> preselectedTrackIds) {
        Log.d("media_MediaExtractorDataSource",
                "onSetDataSourceFinished(): " +
                        "preselectedTrackIds=" + preselectedTrackIds);
        ThreadUtils.throwIfNotOnBackendThread();

        // If close came in while setDataSource ran, the method releases and returns before any
        // track is built.
        switch (state) {
            case PREPARING_SETTING_DATA_SOURCE:
                state = State.PREPARING_SETTING_PLAYBACK_POSITION;
                break;
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                state = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                break;
            case RELEASING_SETTING_DATA_SOURCE:
                state = State.RELEASED;
                internalRelease();
                return;
            default:
                throwIllegalState();
                break;
        }

        // Holds the longest duration over all supported tracks, in microseconds. It stays 0 if no
        // track format has KEY_DURATION.
        long fullDurationUs = 0;
        for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); ++trackIndex) {
            MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
            // Unsupported tracks are skipped and never selected on the extractor, so the extractor
            // does not return samples for them.
            if (getTrackType(trackFormat) == 0) {
                continue;
            }

            // The track's name is its index as a string, and preselected IDs are matched against
            // that name.
            MediaExtractorTrack track =
                    new MediaExtractorTrack(Integer.toString(trackIndex), sourceId, trackFormat,
                            new MediaExtractorTrack.MediaExtractorTrackListener() {
                                @Override
                                public void onSampleQueueEmpty(MediaExtractorTrack track) {
                                    onTrackEmpty();
                                }

                                @Override
                                public void onSampleQueueLow(MediaExtractorTrack track) {
                                    onTrackNeedsMoreData();
                                }
                            });

            // Preselection only sets the track's own selected flag. selectTrack below is called
            // for every supported track, so the extractor still returns samples for unselected
            // ones.
            if (preselectedTrackIds != null) {
                track.setSelected(preselectedTrackIds.contains(track.getName()));
            } else {
                track.setSelected(true);
            }

            tracks.put(trackIndex, track);
            extractor.selectTrack(trackIndex);

            if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                long durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
                fullDurationUs = Math.max(fullDurationUs, durationUs);
            }
        }

        // Microseconds to seconds, for example 90,000,000 us becomes 90.0 s.
        duration = fullDurationUs / 1000000.0;
        listener.onProgress(duration);

        // With no supported track the source goes to ERROR and no seek is started.
        if (tracks.isEmpty()) {
            Log.e("media_MediaExtractorDataSource", "No supported tracks found");
            state = State.ERROR;
            listener.onError();
        } else {
            // Starts the first seek to the requested position, including any position set by
            // seekTo while setDataSource ran.
            setPlaybackPosition();
        }
    }

    /**
     * Called when an error occurs during the initialization of the data source.
     */
    private void onSetDataSourceError() {
        Log.d("media_MediaExtractorDataSource", "onSetDataSourceError()");
        ThreadUtils.throwIfNotOnBackendThread();

        // On release, internalRelease can run because the extractor was created in open even
        // though setDataSource failed.
        switch (state) {
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                state = State.ERROR;
                listener.onError();
                break;
            case RELEASING_SETTING_DATA_SOURCE:
                state = State.RELEASED;
                internalRelease();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Called when the underlying {@code MediaExtractor} has moved to the target playback position.
     */
    private void onPlaybackPositionSet() {
        Log.d("media_MediaExtractorDataSource", "onPlaybackPositionSet()");
        ThreadUtils.throwIfNotOnBackendThread();

        // For a PENDING_SEEK state the data at the position just reached is outdated, so another
        // seek starts instead of buffering. Otherwise onStopped is sent and the buffering loop
        // starts.
        switch (state) {
            case PREPARING_SETTING_PLAYBACK_POSITION:
                state = State.PREPARING_BUFFERING_DATA;
                listener.onStopped();
                processNextSample();
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
                state = State.PREPARING_BUFFERING_DATA_ONGOING_SEEK;
                listener.onStopped();
                processNextSample();
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                state = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                setPlaybackPosition();
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION:
                state = State.SEEKING_BUFFERING_DATA;
                listener.onStopped();
                processNextSample();
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                state = State.SEEKING_SETTING_PLAYBACK_POSITION;
                setPlaybackPosition();
                break;
            case RELEASING_SETTING_PLAYBACK_POSITION:
                state = State.RELEASED;
                internalRelease();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Called when an asynchronous advance in the underlying {@code MediaExtractor} object is
     * finished.
     */
    private void onAdvanceFinished() {
        Log.d("media_MediaExtractorDataSource", "onAdvanceFinished()");
        ThreadUtils.throwIfNotOnBackendThread();

        // Buffering states continue the loop with the next sample. PENDING_SEEK states drop the
        // loop and seek again. A seek pending during preparation returns to the ONGOING_SEEK
        // preparation path, so preparation still completes. A seek pending after preparation
        // becomes a normal SEEKING pass.
        switch (state) {
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_MORE_DATA:
            case SEEKING_BUFFERING_DATA:
                processNextSample();
                break;
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
                state = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                setPlaybackPosition();
                break;
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
                state = State.SEEKING_SETTING_PLAYBACK_POSITION;
                setPlaybackPosition();
                break;
            case RELEASING_BUFFERING_DATA:
                state = State.RELEASED;
                internalRelease();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Called when at least a track is empty.
     */
    private void onTrackEmpty() {
        Log.d("media_MediaExtractorDataSource", "onTrackEmpty()");
        ThreadUtils.throwIfNotOnBackendThread();
        // In PREPARED nothing is reading, so the buffering loop starts.
        // PREPARED_BUFFERING_MORE_DATA already has a loop running, so only the state changes and
        // no second processNextSample call is made. Other states, including the PENDING_SEEK ones,
        // throw.
        switch (state) {
            case PREPARED_BUFFERING_DATA:
                break;
            case PREPARED_BUFFERING_MORE_DATA:
                state = State.PREPARED_BUFFERING_DATA;
                listener.onDurationChanged(sourceId);
                break;
            case PREPARED:
                state = State.PREPARED_BUFFERING_DATA;
                listener.onDurationChanged(sourceId);
                listener.onStopped();
                processNextSample();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Called when at least a track needs more data.
     */
    private void onTrackNeedsMoreData() {
        Log.d("media_MediaExtractorDataSource", "onTrackNeedsMoreData()");
        ThreadUtils.throwIfNotOnBackendThread();
        // If a buffering loop is already running, the request is ignored. Only PREPARED starts a
        // new loop.
        switch (state) {
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
                break;
            case PREPARED:
                state = State.PREPARED_BUFFERING_MORE_DATA;
                listener.onStopped();
                processNextSample();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Releases the resources associated with this class and its tracks.
     */
    private void internalRelease() {
        Log.d("media_MediaExtractorDataSource", "internalRelease()");
        // Tracks are released before the extractor. Setting the listener to null means no further
        // events are sent. This must not run before open, because the extractor would still be
        // null.
        for (MediaExtractorTrack track : tracks.values()) {
            track.release();
        }
        tracks.clear();
        listener = null;
        extractor.release();
        extractor = null;
        sampleBuffer = null;
    }

    /**
     * Sets the current playback position.
     */
    private void setPlaybackPosition() {
        Log.d("media_MediaExtractorDataSource", "setPlaybackPosition()");
        // Queued samples belong to the previous position, so they are dropped before the extractor
        // moves.
        for (MediaExtractorTrack track : tracks.values()) {
            track.clearSamples();
        }
        bufferedTime = Double.NaN;
        // Seeks on the serial executor and reports back on the backend thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Seconds to microseconds, for example 12.5 s becomes 12,500,000 us.
                // SEEK_TO_PREVIOUS_SYNC moves to the sync sample at or before that time.
                extractor.seekTo((long) (playbackPosition * 1000000),
                        MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                ThreadUtils.postOnBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackPositionSet();
                    }
                });
            }
        });
    }

    /**
     * Processes the next sample available on the underlying {@code MediaExtractor} object.
     */
    private void processNextSample() {
        Log.d("media_MediaExtractorDataSource", "processNextSample()");
        // When no track takes more samples, buffering ends without reading or advancing.
        if (!hasActiveTrack()) {
            finalizeBuffering();
            return;
        }

        // A value of -1 means the extractor has no more samples on any selected track.
        final int sampleTrackIndex = extractor.getSampleTrackIndex();
        if (sampleTrackIndex == -1) {
            // notify about ending tracks
            for (MediaExtractorTrack track : tracks.values()) {
                // Type 5 is the end-of-stream code, as named in MediaExtractorSample.toString. It
                // carries no data, and every track receives one.
                track.enqueueSample(MediaExtractorSample
                        .obtain(5, null, 0, 0));
            }
            finalizeBuffering();
        } else {
            MediaExtractorTrack track = tracks.get(sampleTrackIndex);
            if (track == null) {
                throw new RuntimeException("Unexpected track index: " + sampleTrackIndex);
            }

            // A sample for a track that wants no more samples is not queued, but the extractor is
            // still advanced past it.
            if (track.hasMoreSamples()) {
                int trackType = getTrackType(track.getFormat());
                if (trackType == 0) {
                    throw new RuntimeException(
                            "Unexpected track format: " + track.getFormat());
                }

                // Buffering stops once every active track is full. The current sample has not been
                // advanced past, so the next loop reads it again.
                if (allTracksBuffered()) {
                    finalizeBuffering();
                    return;
                }

                int sampleDataSize = readSampleDataIntoBuffer();
                long sampleTime = extractor.getSampleTime();
                // obtain copies the bytes out of sampleBuffer, so the buffer can be overwritten by
                // the next read.
                track.enqueueSample(
                        MediaExtractorSample.obtain(trackType, sampleBuffer, sampleDataSize,
                                sampleTime));

                // A negative value means the extractor has no cache information. For example, a
                // sample at 4,000,000 us with 6,000,000 us cached gives bufferedTime 10.0 s. At
                // the end of the cached stream it becomes the full duration.
                long cachedDurationUs = extractor.getCachedDuration();
                if (cachedDurationUs >= 0) {
                    if (extractor.hasCacheReachedEndOfStream()) {
                        bufferedTime = duration;
                    } else {
                        bufferedTime = (cachedDurationUs + sampleTime) / 1000000.0;
                    }
                    listener.onBufferingUpdate(sourceId, Double.NaN, bufferedTime);
                }
            }
            // Advance runs on the executor, and onAdvanceFinished calls back into this method.
            // That keeps the loop going until finalizeBuffering runs or a pending seek interrupts
            // it.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    extractor.advance();
                    ThreadUtils.postOnBackendThread(new Runnable() {
                        @Override
                        public void run() {
                            onAdvanceFinished();
                        }
                    });
                }
            });
        }
    }

    /**
     * Called when this source has finished buffering data.
     */
    private void finalizeBuffering() {
        Log.d("media_MediaExtractorDataSource", "finalizeBuffering()");
        // onBufferingFinished is sent before the state check, so it is reported even in a state
        // that then throws.
        listener.onBufferingFinished();
        // End of preparation reports the tracks, then onPrepared() only if a seek came in during
        // preparation, then onStarted(). End of a seek reports onPrepared() and onStarted(). A
        // top-up (BUFFERING_MORE_DATA) returns to PREPARED and reports onStarted(), as it
        // reported onStopped() when it began.
        switch (state) {
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
                // The flag is read before the state is overwritten, because PREPARED would erase
                // it.
                boolean ongoingSeek =
                        state == State.PREPARING_BUFFERING_DATA_ONGOING_SEEK;
                state = State.PREPARED;
                // getTracks is called after the state becomes PREPARED, a state in which it
                // returns the track array.
                listener.onTracksChanged(getTracks());
                if (ongoingSeek) {
                    listener.onPrepared();
                }
                listener.onStarted();
                break;
            case PREPARED_BUFFERING_DATA:
                state = State.PREPARED;
                listener.onStarted();
                break;
            case PREPARED_BUFFERING_MORE_DATA:
                state = State.PREPARED;
                listener.onStarted();
                break;
            case SEEKING_BUFFERING_DATA:
                state = State.PREPARED;
                listener.onPrepared();
                listener.onStarted();
                break;
            default:
                throwIllegalState();
                break;
        }
    }

    /**
     * Reads the sample data from the underlying {@code MediaExtractor} into an intermediate byte
     * buffer, growing the buffer until the sample fits.
     */
    private int readSampleDataIntoBuffer() {
        // readSampleData does not advance the extractor, so the same sample can be read again. A
        // result that fills the whole capacity, or an IllegalArgumentException, is treated as
        // truncated, and the read repeats with double the capacity. For example, 65536 becomes
        // 131072 and then 262144. The buffer's position and limit are then set to the sample's
        // bytes.
        Log.d("media_MediaExtractorDataSource", "readSampleDataIntoIntermediateBuffer()");
        int size;
        do {
            try {
                size = extractor.readSampleData(sampleBuffer, 0);
            } catch (IllegalArgumentException e) {
                // Treated as a buffer that is too small.
                size = sampleBuffer.capacity();
            }
            if (size >= sampleBuffer.capacity()) {
                sampleBuffer = ByteBuffer.allocate(sampleBuffer.capacity() * 2);
            } else {
                break;
            }
        } while (true);
        ((Buffer) sampleBuffer).position(0);
        ((Buffer) sampleBuffer).limit(size);
        return size;
    }

    /**
     * Returns {@code true} if at least a track has more data.
     */
    private boolean hasActiveTrack() {
        // A track without more samples, for example after its end-of-stream marker, no longer
        // counts as active.
        for (MediaExtractorTrack track : tracks.values()) {
            if (track.hasMoreSamples()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if no track that has more samples is ready for more data.
     */
    private boolean allTracksBuffered() {
        // Returns true also when no track has more samples at all.
        for (MediaExtractorTrack track : tracks.values()) {
            if (track.hasMoreSamples() && track.isReadyForData()) {
                return false;
            }
        }
        return true;
    }

    // Returns 1 for video, 2 for audio and 0 for unsupported formats.
    private int getTrackType(MediaFormat mediaFormat) {
        // The codes match the sample types that MediaExtractorSample.toString names, video 1 and
        // audio 2. A format is checked as video first.
        if (CodecUtils.isVideoFormat(mediaFormat)) {
            return 1;
        } else if (CodecUtils.isAudioFormat(mediaFormat)) {
            return 2;
        } else {
            return 0;
        }
    }

    private void throwIllegalState() {
        throw new IllegalStateException("state=" + state);
    }
}
