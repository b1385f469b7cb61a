/*
 * Adapts Android's MediaExtractor to the DataSource interface. It opens a URL with cookie and
 * user-agent headers, exposes each audio or video track as a MediaExtractorTrack, and feeds those
 * tracks samples one at a time. Each blocking extractor call (setDataSource, seekTo, advance) runs
 * on AsyncTask.SERIAL_EXECUTOR and posts its completion back to the backend thread, where a single
 * State value decides the next step. Seeks and releases that arrive while a background step is in
 * flight are recorded in the state and acted on when that step reports back. Buffering stops when
 * no selected track needs more data or the stream ends.
 */
package com.opera.sony.uva.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;

import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MediaExtractorDataSource implements DataSource {
    private static final String TAG = "media_MediaExtractorDataSource";

    private static final String COOKIE_HEADER = "Cookie";
    private static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * The user agent is sent under both the standard header and this extra header name.
     */
    private static final String EXTRA_USER_AGENT_HEADER = "X-User-Agent";
    /**
     * Starting capacity of the sample buffer, 64 * 1024 = 65536 bytes;
     * readSampleDataIntoIntermediateBuffer doubles it whenever a sample does not fit.
     */
    private static final int INITIAL_INTERMEDIATE_BUFFER_SIZE = 64 * 1024;

    /**
     * Each state name has a phase (PREPARING, PREPARED, SEEKING, RELEASING) and the background
     * step in flight (SETTING_DATA_SOURCE, SETTING_PLAYBACK_POSITION, BUFFERING_DATA).
     * ONGOING_SEEK means a seek arrived during preparation and its position is being used, so
     * onSeekCompleted is owed when preparation ends. PENDING_SEEK means a newer position must be
     * applied once the current step reports back.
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
        /**
         * A track ran empty after preparation, and the listener was told buffering started.
         */
        PREPARED_BUFFERING_DATA,
        PREPARED_BUFFERING_DATA_PENDING_SEEK,
        /**
         * A refill started only because a track asked for more data; the listener was not told
         * buffering started, so it is not told when it ends.
         */
        PREPARED_BUFFERING_MORE_DATA,
        PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK,

        SEEKING_SETTING_PLAYBACK_POSITION,
        SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK,
        SEEKING_BUFFERING_DATA,
        SEEKING_BUFFERING_DATA_PENDING_SEEK,

        /**
         * Release was requested while the named step was in flight; that step's completion handler
         * moves to RELEASED and frees resources.
         */
        RELEASING_SETTING_DATA_SOURCE,
        RELEASING_SETTING_PLAYBACK_POSITION,
        RELEASING_BUFFERING_DATA,
        RELEASED,

        /**
         * Reached when setDataSource fails or no supported track exists; release is the only
         * public call accepted afterwards.
         */
        ERROR,
    }

    /**
     * Passed to the tracks and to listener callbacks.
     */
    private final long mSourceId;
    private final String mUrl;
    /**
     * Built once in the constructor and handed to setDataSource.
     */
    private final Map<String, String> mHeaders;

    /**
     * Keyed by extractor track index and holding only audio and video tracks; being a TreeMap,
     * iteration and getTracks follow ascending index order.
     */
    private final Map<Integer, MediaExtractorTrack> mTracks;

    /**
     * Set by prepare and cleared by internalRelease.
     */
    private DataSourceListener mListener;

    /**
     * Created in prepare and used both by serial-executor tasks and by the backend thread; the
     * serial executor keeps its background calls in submission order.
     */
    private MediaExtractor mMediaExtractor;
    /**
     * Reused for every sample; it can be replaced by a larger buffer, so always read the field
     * rather than keeping a reference.
     */
    private ByteBuffer mIntermediateBuffer;

    /**
     * Latest requested position in seconds; the background seek converts it to microseconds when
     * it runs.
     */
    private double mPosition;
    /**
     * Longest track duration in seconds, 0 when no track reports one.
     */
    private double mDuration;
    /**
     * End of the buffered range in seconds, NaN when unknown; reset on every seek.
     */
    private double mBufferedRangeEnd;

    private State mState;

    private MediaExtractorDataSource(String url, String cookie, String userAgent, long sourceId) {
        // The cookie value is never logged, only whether one was given.
        Log.v(TAG, "MediaExtractorDataSource(): " +
                "url=" + url + ", " +
                "cookies=" + (cookie != null ? "[hidden]" : "null") + ", " +
                "userAgent=" + userAgent + ", " +
                "sourceId=" + sourceId);

        mSourceId = sourceId;
        mUrl = url;
        mHeaders = new HashMap<String, String>();
        // The cookie entry is stored even when null; the user-agent entries are added only when a
        // user agent is given.
        mHeaders.put(COOKIE_HEADER, cookie);
        if (userAgent != null) {
            mHeaders.put(USER_AGENT_HEADER, userAgent);
            mHeaders.put(EXTRA_USER_AGENT_HEADER, userAgent);
        }
        mTracks = new TreeMap<Integer, MediaExtractorTrack>();

        mListener = null;

        mMediaExtractor = null;
        mIntermediateBuffer = null;

        mPosition = 0;
        mDuration = 0;
        mBufferedRangeEnd = Double.NaN;

        mState = State.IDLE;
    }

    /**
     * Starts asynchronous preparation and is accepted only from IDLE. The listener hears
     * onBufferingStarted at once, and the rest of the work continues in the completion handlers.
     */
    @Override
    public void prepare(double position, final List<String> preselectedTrackIds,
                        DataSourceListener listener) {
        Log.v(TAG, "prepare(): " +
                "position=" + position + ", " +
                "preselectedTrackIds=" + preselectedTrackIds + ", " +
                "listener=" + listener);

        ThreadUtils.throwIfNotOnBackendThread();

        if (mState != State.IDLE) {
            throwIllegalStateException();
        }

        // Stored before opening the source so the first setPlaybackPosition seeks straight to it.
        mPosition = position;

        mListener = listener;

        mMediaExtractor = new MediaExtractor();
        mIntermediateBuffer = ByteBuffer.allocate(INITIAL_INTERMEDIATE_BUFFER_SIZE);

        mListener.onBufferingStarted(mSourceId);

        mState = State.PREPARING_SETTING_DATA_SOURCE;

        // setDataSource can block on the network, so it runs on the serial executor, ordered
        // before any later seek or advance task on the same extractor.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mMediaExtractor.setDataSource(mUrl, mHeaders);
                    // The outcome is posted back so the state is read and changed only on the
                    // backend thread.
                    ThreadUtils.postToBackendThread(new Runnable() {
                        @Override
                        public void run() {
                            onSetDataSourceFinished(preselectedTrackIds);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "Error while setting data source", e);
                    ThreadUtils.postToBackendThread(new Runnable() {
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
     * Frees resources at once only when no background step is in flight (PREPARED, ERROR).
     * Otherwise it switches to the RELEASING state matching the running step, and that step's
     * completion handler calls internalRelease. A second release throws.
     */
    @Override
    public void release() {
        Log.v(TAG, "release()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case IDLE:
                // Nothing has been allocated yet, so internalRelease is skipped; it would
                // dereference a null extractor.
                mState = State.RELEASED;
                break;
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                mState = State.RELEASING_SETTING_DATA_SOURCE;
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                mState = State.RELEASING_SETTING_PLAYBACK_POSITION;
                break;
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
                mState = State.RELEASING_BUFFERING_DATA;
                break;
            case PREPARED:
            case ERROR:
                mState = State.RELEASED;
                internalRelease();
                break;
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * In PREPARED, seekTo(30.0) moves to SEEKING_SETTING_PLAYBACK_POSITION and seeks the extractor
     * to 30,000,000 microseconds. In the other accepted states only mPosition changes, plus at
     * most a state change, so several quick seeks collapse into one seek to the latest position.
     */
    @Override
    public void seekTo(double position) {
        Log.v(TAG, "seekTo(): " +
                "position=" + position);

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            // The data source is still opening, and the first setPlaybackPosition will read this
            // position, so no extra seek is needed.
            case PREPARING_SETTING_DATA_SOURCE:
                mState = State.PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK;
                mPosition = position;
                break;
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
                mPosition = position;
                break;
            // The seek in flight used an older position, so another seek must follow when it
            // completes.
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
                mState = State.PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK;
                mPosition = position;
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION:
                mState = State.SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK;
                mPosition = position;
                break;
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
                mState = State.PREPARING_BUFFERING_DATA_PENDING_SEEK;
                mPosition = position;
                break;
            case PREPARED_BUFFERING_DATA:
                mState = State.PREPARED_BUFFERING_DATA_PENDING_SEEK;
                mPosition = position;
                break;
            // This refill was started silently, so buffering is reported now that the user is
            // waiting on a seek.
            case PREPARED_BUFFERING_MORE_DATA:
                mState = State.PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK;
                mPosition = position;
                mListener.onBufferingStarted(mSourceId);
                break;
            case SEEKING_BUFFERING_DATA:
                mState = State.SEEKING_BUFFERING_DATA_PENDING_SEEK;
                mPosition = position;
                break;
            case PREPARED:
                mState = State.SEEKING_SETTING_PLAYBACK_POSITION;
                mPosition = position;
                mListener.onBufferingStarted(mSourceId);
                setPlaybackPosition();
                break;
            case IDLE:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Allowed only once tracks exist and no release or error has happened; returns the tracks in
     * ascending extractor index order.
     */
    @Override
    public Track[] getTracks() {
        Log.v(TAG, "getTracks()");

        switch (mState) {
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED:
                break;
            case IDLE:
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }

        Collection<MediaExtractorTrack> trackValues = mTracks.values();
        return trackValues.toArray(new Track[trackValues.size()]);
    }

    /**
     * Runs on the backend thread after setDataSource succeeds. It builds one track per supported
     * format, reports the duration, then starts the first seek, or fails when no track is
     * supported.
     */
    private void onSetDataSourceFinished(final List<String> preselectedTrackIds) {
        Log.v(TAG, "onSetDataSourceFinished(): " +
                "preselectedTrackIds=" + preselectedTrackIds);

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case PREPARING_SETTING_DATA_SOURCE:
                mState = State.PREPARING_SETTING_PLAYBACK_POSITION;
                break;
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                mState = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                break;
            case RELEASING_SETTING_DATA_SOURCE:
                mState = State.RELEASED;
                internalRelease();
                return;
            case IDLE:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }

        // Kept in microseconds so durations compare exactly.
        long maxTrackDurationUs = 0;

        for (int trackIndex = 0; trackIndex < mMediaExtractor.getTrackCount(); ++trackIndex) {
            MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(trackIndex);
            // Unsupported tracks get no entry and are never selected in the extractor, so their
            // samples never reach processNextSample.
            if (mediaFormatToSampleType(mediaFormat) == 0) {
                continue;
            }
            // The track id is the decimal extractor index, which is what preselectedTrackIds is
            // matched against.
            MediaExtractorTrack track =
                    new MediaExtractorTrack(Integer.toString(trackIndex), mSourceId, mediaFormat,
                            new MediaExtractorTrack.MediaExtractorTrackListener() {
                                @Override
                                public void onTrackEmpty(MediaExtractorTrack track) {
                                    // The track callbacks drive post-preparation buffering through
                                    // onTrackEmpty and onTrackNeedsMoreData.
                                    MediaExtractorDataSource.this.onTrackEmpty();
                                }

                                @Override
                                public void onTrackNeedsMoreData(MediaExtractorTrack track) {
                                    MediaExtractorDataSource.this.onTrackNeedsMoreData();
                                }
                            });

            if (preselectedTrackIds != null) {
                track.setSelected(preselectedTrackIds.contains(track.getId()));
            } else {
                // Without a preselection every track is selected
                track.setSelected(true);
            }

            mTracks.put(trackIndex, track);

            // Every supported track is selected in the extractor, including tracks not selected
            // for output, so their samples are read past and skipped in processNextSample.
            mMediaExtractor.selectTrack(trackIndex);

            if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                maxTrackDurationUs = Math.max(maxTrackDurationUs, mediaFormat.getLong(MediaFormat
                        .KEY_DURATION));
            }
        }

        // For tracks of 120,500,000 and 119,000,000 microseconds, the duration is 120,500,000 /
        // 1e6 = 120.5 seconds.
        mDuration = maxTrackDurationUs / 1e6;
        // Reported even when no track was found, in which case it is 0.
        mListener.onDurationChanged(mDuration);

        if (mTracks.isEmpty()) {
            Log.e(TAG, "No supported tracks found");
            mState = State.ERROR;
            mListener.onDownloadError();
            return;
        }

        setPlaybackPosition();
    }

    /**
     * Runs on the backend thread when setDataSource threw an IOException.
     */
    private void onSetDataSourceError() {
        Log.v(TAG, "onSetDataSourceError()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
                mState = State.ERROR;
                mListener.onDownloadError();
                break;
            case RELEASING_SETTING_DATA_SOURCE:
                mState = State.RELEASED;
                internalRelease();
                break;
            case IDLE:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Runs after the background seek. It either starts the buffering loop, repeats the seek with a
     * newer position, or finishes a pending release.
     */
    private void onPlaybackPositionSet() {
        Log.v(TAG, "onPlaybackPositionSet()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case PREPARING_SETTING_PLAYBACK_POSITION:
                mState = State.PREPARING_BUFFERING_DATA;
                mListener.onDownloadProgress();
                processNextSample();
                break;
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
                mState = State.PREPARING_BUFFERING_DATA_ONGOING_SEEK;
                mListener.onDownloadProgress();
                processNextSample();
                break;
            // A newer position arrived during the seek; seeking again in ONGOING_SEEK keeps
            // onSeekCompleted owed at the end of preparation.
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                mState = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                setPlaybackPosition();
                break;
            case SEEKING_SETTING_PLAYBACK_POSITION:
                mState = State.SEEKING_BUFFERING_DATA;
                mListener.onDownloadProgress();
                processNextSample();
                break;
            // Repeats the seek to the latest mPosition; only the last of several quick seeks is
            // completed.
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
                mState = State.SEEKING_SETTING_PLAYBACK_POSITION;
                setPlaybackPosition();
                break;
            case RELEASING_SETTING_PLAYBACK_POSITION:
                mState = State.RELEASED;
                internalRelease();
                break;
            case IDLE:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Runs after each background advance. Together with processNextSample it forms the buffering
     * loop: process one sample, advance in the background, come back here, and repeat.
     */
    private void onAdvanceFinished() {
        Log.v(TAG, "onAdvanceFinished()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_MORE_DATA:
            case SEEKING_BUFFERING_DATA:
                processNextSample();
                break;
            // A seek arrived during initial buffering; buffered data is discarded by
            // setPlaybackPosition, and preparation continues from the new position.
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
                mState = State.PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK;
                setPlaybackPosition();
                break;
            // After preparation, a pending seek becomes an ordinary seek whatever kind of
            // buffering it interrupted.
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
                mState = State.SEEKING_SETTING_PLAYBACK_POSITION;
                setPlaybackPosition();
                break;
            case RELEASING_BUFFERING_DATA:
                mState = State.RELEASED;
                internalRelease();
                break;
            case IDLE:
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARED:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Reached through a track callback when a track has run out of samples.
     */
    private void onTrackEmpty() {
        Log.v(TAG, "onTrackEmpty()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case PREPARED_BUFFERING_DATA:
                break;
            // The silent refill loop is already running, so it is only made visible to the
            // listener; starting processNextSample here would run a second loop.
            case PREPARED_BUFFERING_MORE_DATA:
                mState = State.PREPARED_BUFFERING_DATA;
                mListener.onBufferingStarted(mSourceId);
                break;
            // Nothing is buffering, so this starts a new loop in the foreground.
            case PREPARED:
                mState = State.PREPARED_BUFFERING_DATA;
                mListener.onBufferingStarted(mSourceId);
                mListener.onDownloadProgress();
                processNextSample();
                break;
            case IDLE:
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Reached through a track callback when a track's queue is running low.
     */
    private void onTrackNeedsMoreData() {
        Log.v(TAG, "onTrackNeedsMoreData()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            // A loop is already running, so the request is ignored to avoid a second one.
            case PREPARED_BUFFERING_DATA:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
                break;
            // Refills silently: no onBufferingStarted, and finalizeBuffering sends no
            // onBufferingFinished for this state.
            case PREPARED:
                mState = State.PREPARED_BUFFERING_MORE_DATA;
                mListener.onDownloadProgress();
                processNextSample();
                break;
            case IDLE:
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Called only when no background step is in flight. It requires a non-null extractor, and it
     * frees the tracks before the extractor.
     */
    private void internalRelease() {
        Log.v(TAG, "internalRelease()");

        for (MediaExtractorTrack track : mTracks.values()) {
            track.release();
        }
        mTracks.clear();
        mListener = null;
        mMediaExtractor.release();
        mMediaExtractor = null;
        mIntermediateBuffer = null;
    }

    /**
     * Queued samples from the old position are discarded so they are not played after the seek,
     * and the buffered range is cleared until new cache data arrives.
     */
    private void setPlaybackPosition() {
        Log.v(TAG, "setPlaybackPosition()");

        for (MediaExtractorTrack track : mTracks.values()) {
            track.discardSamples();
        }
        mBufferedRangeEnd = Double.NaN;

        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the target, so
                // decoding can start there. For example, 12.3456789 s becomes (long) 12345678.9 =
                // 12345678 microseconds.
                mMediaExtractor.seekTo((long)(mPosition * 1e6), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackPositionSet();
                    }
                });
            }
        });
    }

    /**
     * Handles one extractor sample on the backend thread: it ends buffering, skips an unselected
     * track's sample, or enqueues the sample, then schedules an advance.
     */
    private void processNextSample() {
        Log.v(TAG, "processNextSample()");

        // With no track selected there is nothing to buffer, so buffering ends at once.
        if (!hasSelectedTracks()) {
            finalizeBuffering();
            return;
        }

        int trackIndex = mMediaExtractor.getSampleTrackIndex();

        // MediaExtractor returns -1 once no samples remain.
        if (trackIndex == -1) {
            // No more samples: mark the end on every track
            for (MediaExtractorTrack track : mTracks.values()) {
                track.enqueueSample(MediaExtractorSample.obtain(4, null, 0, 0));
            }
            finalizeBuffering();
            return;
        }

        MediaExtractorTrack track = mTracks.get(trackIndex);

        // Only supported tracks are selected in the extractor, so an index with no entry breaks
        // that rule.
        if (track == null) {
            throw new RuntimeException("Unexpected track index: " + trackIndex);
        }

        // Samples of unselected tracks are not read, but the extractor still advances past them
        // below.
        if (track.isSelected()) {

            int sampleType = mediaFormatToSampleType(track.getMediaFormat());

            if (sampleType == 0) {
                throw new RuntimeException("Unexpected track format: " + track.getMediaFormat());
            }

            // Checked before reading, so when the queues are full the current sample stays unread
            // in the extractor and is the first one handled on the next round.
            if (hasEnoughDataForAllSelectedTracks()) {
                finalizeBuffering();
                return;
            }

            int sampleSize = readSampleDataIntoIntermediateBuffer();
            long sampleTimeUs = mMediaExtractor.getSampleTime();
            // The sample is built from the shared buffer; readSampleDataIntoIntermediateBuffer has
            // limited it to this sample's bytes.
            track.enqueueSample(MediaExtractorSample.obtain(sampleType, mIntermediateBuffer,
                    sampleSize, sampleTimeUs));

            long cachedDurationUs = mMediaExtractor.getCachedDuration();
            // getCachedDuration returns -1 when cache information is unavailable, and then no
            // range is reported. For a sample at 10,000,000 microseconds with 5,000,000 cached,
            // the range end is 15.0 seconds.
            if (cachedDurationUs >= 0) {
                if (mMediaExtractor.hasCacheReachedEndOfStream()) {
                    mBufferedRangeEnd = mDuration;
                } else {
                    mBufferedRangeEnd = (sampleTimeUs + cachedDurationUs) / 1e6;
                }
                // The range start is passed as NaN; only the end is tracked.
                mListener.onBufferedTimeRangeChanged(mSourceId, Double.NaN, mBufferedRangeEnd);
            }
        }

        // advance can block on the network, so it runs on the serial executor and the loop
        // continues in onAdvanceFinished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                mMediaExtractor.advance();
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        onAdvanceFinished();
                    }
                });
            }
        });
    }

    /**
     * Ends a buffering loop. The listener always hears onDownloadIdle first, then the events owed
     * by the phase that was buffering.
     */
    private void finalizeBuffering() {
        Log.v(TAG, "finalizeBuffering()");

        mListener.onDownloadIdle();

        switch (mState) {
            case PREPARING_BUFFERING_DATA:
            case PREPARING_BUFFERING_DATA_ONGOING_SEEK:
                // Read before mState is overwritten, because it decides whether onSeekCompleted is
                // owed.
                boolean wasPendingSeek = mState == State.PREPARING_BUFFERING_DATA_ONGOING_SEEK;
                // Set before getTracks is called, since getTracks throws in every PREPARING state.
                mState = State.PREPARED;
                mListener.onPrepared(getTracks());
                if (wasPendingSeek) {
                    mListener.onSeekCompleted();
                }
                mListener.onBufferingFinished();
                break;
            case PREPARED_BUFFERING_DATA:
                mState = State.PREPARED;
                mListener.onBufferingFinished();
                break;
            // No onBufferingFinished here, matching the silent start in onTrackNeedsMoreData.
            case PREPARED_BUFFERING_MORE_DATA:
                mState = State.PREPARED;
                break;
            case SEEKING_BUFFERING_DATA:
                mState = State.PREPARED;
                mListener.onSeekCompleted();
                mListener.onBufferingFinished();
                break;
            case IDLE:
            case PREPARING_SETTING_DATA_SOURCE:
            case PREPARING_SETTING_DATA_SOURCE_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION:
            case PREPARING_SETTING_PLAYBACK_POSITION_ONGOING_SEEK:
            case PREPARING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case PREPARING_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED:
            case PREPARED_BUFFERING_DATA_PENDING_SEEK:
            case PREPARED_BUFFERING_MORE_DATA_PENDING_SEEK:
            case SEEKING_SETTING_PLAYBACK_POSITION:
            case SEEKING_SETTING_PLAYBACK_POSITION_PENDING_SEEK:
            case SEEKING_BUFFERING_DATA_PENDING_SEEK:
            case RELEASING_SETTING_DATA_SOURCE:
            case RELEASING_SETTING_PLAYBACK_POSITION:
            case RELEASING_BUFFERING_DATA:
            case RELEASED:
            case ERROR:
            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Reads the current sample into mIntermediateBuffer and returns its size, doubling the buffer
     * until the sample fits. For a 100,000-byte sample, 65,536 is too small and 131,072 works; the
     * larger buffer is kept for later samples.
     */
    private int readSampleDataIntoIntermediateBuffer() {
        Log.v(TAG, "readSampleDataIntoIntermediateBuffer()");

        while (true) {
            try {
                int sampleSize = mMediaExtractor.readSampleData(mIntermediateBuffer, 0);
                // A size equal to the capacity may mean the sample was cut off, so only a strictly
                // smaller size is accepted.
                if (sampleSize < mIntermediateBuffer.capacity()) {
                    // Position and limit frame exactly the sample bytes for the consumer.
                    mIntermediateBuffer.position(0);
                    mIntermediateBuffer.limit(sampleSize);
                    return sampleSize;
                }
            } catch (IllegalArgumentException ignored) {
                // Assume buffer is too small
            }
            mIntermediateBuffer = ByteBuffer.allocate(mIntermediateBuffer.capacity() * 2);
        }
    }

    private boolean hasSelectedTracks() {
        for (MediaExtractorTrack track : mTracks.values()) {
            if (track.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false as soon as any selected track still needs data. With no selected tracks it
     * returns true, but processNextSample returns before calling it in that case.
     */
    private boolean hasEnoughDataForAllSelectedTracks() {
        for (MediaExtractorTrack track : mTracks.values()) {
            if (track.isSelected() && track.needsMoreData()) {
                return false;
            }
        }
        return true;
    }

    // 1 = video, 2 = audio, 0 = unsupported
    private int mediaFormatToSampleType(MediaFormat mediaFormat) {
        // Video is tested first, so a format that both checks accept counts as video.
        if (CodecUtils.isVideo(mediaFormat)) {
            return 1;
        } else if (CodecUtils.isAudio(mediaFormat)) {
            return 2;
        }
        return 0;
    }

    /**
     * The message names the current state, so a bad call order shows which transition was refused.
     */
    private void throwIllegalStateException() {
        throw new IllegalStateException("state=" + mState);
    }
}
