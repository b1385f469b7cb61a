/*
 * Plays media from a DataSource through a SamplePipeline onto a surface, run as a state machine
 * over a ready state and a play state. Public calls, surface callbacks, DataSourceListener events
 * and SamplePipeline.Client events each check the current ready state. Each one throws
 * IllegalStateException on a combination it does not accept, then moves to the next state. Startup
 * runs IDLE, CREATING_SURFACE, PREPARING_DATA_SOURCE, INITIALIZING_PIPELINE, READY. Seeks and
 * track changes release the pipeline, seek the data source and build a new pipeline when that seek
 * completes. Position, volume, crypto and the requested video rect are kept in fields so each
 * rebuilt pipeline and surface placement can be restored. init must be the first call from IDLE,
 * and release returns the player to IDLE.
 */
package com.opera.sony.uva.media;

import android.graphics.Rect;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.mediatek.MtkMediaPlayer;
import com.opera.sony.uva.UvaBackend;
import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Constants;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.util.Arrays;

/**
 * SamplePlayer
 * 
 * Contains the calls, pausing events, start events, seek events, etc.
 */

class SamplePlayer implements Player {
	private static final String TAG = "media_SamplePlayer";
	/**
	 * Built from the native instance pointer; every event reported upward goes through this
	 * handler.
	 */
	private final PlayerEventHandler mEventHandler;
	private final UvaBackend.Config mConfig;
	private final DataSource mDataSource;
	private final SurfaceController mSurfaceController;
	/**
	 * Set in onSurfaceAvailable and cleared when the surface is lost; each new SamplePipeline
	 * receives it.
	 */
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Null until setMediaCrypto is called; kept so that every pipeline built later gets the same
	 * crypto. release does not clear it.
	 */
	private MediaCrypto mMediaCrypto;
	/**
	 * Null means no video is playing; setVideoRect positions the surface only while this is
	 * non-null.
	 */
	private Track mActiveVideoTrack;
	/**
	 * Holds either a real audio track or mSilenceTrack when no audio track is selected, so a
	 * pipeline always gets an audio source once tracks are chosen.
	 */
	private Track mActiveAudioTrack;
	/**
	 * Created anew in each onSurfaceAvailable and seeked together with the data source. Its
	 * selected flag follows the video track: selectInitialTracks selects it only when video is
	 * active, and deselecting video deselects it.
	 */
	private SilenceTrack mSilenceTrack;
	/**
	 * Exists while the ready state is INITIALIZING_PIPELINE, INITIALIZING_PIPELINE_SEEKING or
	 * READY; every transition out of those states releases it and sets it to null.
	 */
	private SamplePipeline mSamplePipeline;
	private ReadyState mReadyState;
	private PlayState mPlayState;
	/**
	 * Zero until a duration arrives; selectInitialTracks replaces a value of zero or less with
	 * positive infinity.
	 */
	private double mDuration;
	/**
	 * Current position in seconds. Pipelines are initialized at this value converted to
	 * microseconds, and pipeline position callbacks are converted back.
	 */
	private double mPosition;
	/**
	 * Zero width or height means the size is unknown, and setVideoRect then places the surface
	 * without aspect fitting.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * The rect last requested by the caller, stored unscaled so it can be reapplied whenever the
	 * video size or the video track changes.
	 */
	private Rect mLastVideoRect;
	/**
	 * Passed to the data source's prepare once, in onSurfaceAvailable, and then cleared.
	 */
	private String[] mPreselectedTrackIds;
	/**
	 * Set to 1.0 by init and kept across pipeline rebuilds; each new pipeline gets it only if its
	 * initialize returns true.
	 */
	private double mVolume;

	// Enum indicating the state, whether it's paused or playing.
	private enum PlayState {
		/**
		 * The play state is independent of the ready state. PLAYING recorded while setup is still
		 * running makes onInitialized start the pipeline later.
		 */
		PAUSED,
		PLAYING
	}
	
	// Enum indicating the ready state.
	// The SamplePlayer has specific ready states. It is in one of the specific
	// states depending on how far the setup of the video stream is along.
	private enum ReadyState {
		/**
		 * The *_SEEKING variants record a seek requested during that setup phase; onInitialized
		 * reports seek completion only from INITIALIZING_PIPELINE_SEEKING. PREPARED_SEEKING and
		 * PREPARED_CHANGING_TRACKS have no pipeline and wait for the data source's
		 * onSeekCompleted. REVOKED follows surface loss and ERROR follows a pipeline error.
		 */
		IDLE,
		CREATING_SURFACE,
		CREATING_SURFACE_SEEKING,
		PREPARING_DATA_SOURCE,
		PREPARING_DATA_SOURCE_SEEKING,
		INITIALIZING_PIPELINE,
		INITIALIZING_PIPELINE_SEEKING,
		READY,
		PREPARED_SEEKING,
		PREPARED_CHANGING_TRACKS,
		END_OF_STREAM,
		REVOKED,
		ERROR
	}

	// Constructor
	protected SamplePlayer(MediaClient mediaClient, long instancePtr, DataSource dataSource, UvaBackend.Config config) {
		// Only builds helpers; nothing starts until init, and the player stays IDLE and PAUSED
		// until then.
		mEventHandler = new PlayerEventHandler(instancePtr);
		mConfig = config;
		mDataSource = dataSource;
		mSurfaceController = new SurfaceController(mediaClient);
		mSurfaceHolder = null;
		mMediaCrypto = null;
		mActiveVideoTrack = null;
		mActiveAudioTrack = null;
		mSilenceTrack = null;
		mSamplePipeline = null;
		mReadyState = ReadyState.IDLE;
		mPlayState = PlayState.PAUSED;
		mDuration = 0.0;
		mPosition = 0.0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mLastVideoRect = new Rect();
	}

	// SamplePlayer listener that replies to the notifications that are sent back from the DataSource.
	// Calculates the next readyState and translates the notifications received from the dataSource.
	// Notifications and readyStates:
	// Notification --> readyState --> action depending on new readyState.
	private final DataSource.DataSourceListener mDataSourceListener = new DataSource.DataSourceListener() {
		@Override
		public void onPrepared(Track[] tracks) {
			Log.v(TAG, "onPrepared(), tracks=" + Arrays.toString(tracks));
			// From PREPARING_DATA_SOURCE it selects tracks and builds the pipeline at mPosition
			// right away. From PREPARING_DATA_SOURCE_SEEKING it only selects tracks, and the
			// pipeline waits for the completion of the seek issued in onSurfaceAvailable. A
			// prepare finishing after surface loss is ignored.
			switch (mReadyState) {
				case PREPARING_DATA_SOURCE:
					mReadyState = ReadyState.INITIALIZING_PIPELINE;
					// No selected video or audio track means nothing can play, so playback is
					// reported as ended instead of building a pipeline.
					if (!selectInitialTracks(tracks)) {
						mReadyState = ReadyState.END_OF_STREAM;
						mEventHandler.notifyPlaybackEnd();
						break;
					}

					mSamplePipeline = new SamplePipeline(mConfig, mSamplePipelineClient, mActiveVideoTrack, mActiveAudioTrack,
							mSurfaceHolder, mMediaCrypto);
					// initialize takes microseconds. On a false return the pipeline stays in place
					// without the stored volume.
					if (mSamplePipeline.initialize((long)(mPosition * Constants.MICROS_PER_SECOND))) {
						mSamplePipeline.setVolume(mVolume);
					}
					break;
				case PREPARING_DATA_SOURCE_SEEKING:
					mReadyState = ReadyState.PREPARED_SEEKING;
					if (!selectInitialTracks(tracks)) {
						mReadyState = ReadyState.END_OF_STREAM;
						mEventHandler.notifyPlaybackEnd();
					}
					break;
				case REVOKED:
					break;
				default:
					throwIllegalStateException();
			}
		}

		@Override
		public void onSeekCompleted() {
			Log.v(TAG, "onSeekCompleted()");
			boolean notifySeekFinished = false;
			// PREPARED_SEEKING maps to INITIALIZING_PIPELINE_SEEKING so that onInitialized later
			// reports the seek as completed. A track change (PREPARED_CHANGING_TRACKS) maps to
			// INITIALIZING_PIPELINE and reports no seek completion.
			switch (mReadyState) {
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
					mReadyState = (mReadyState == ReadyState.PREPARED_SEEKING) ?
						ReadyState.INITIALIZING_PIPELINE_SEEKING : ReadyState.INITIALIZING_PIPELINE;
					mSamplePipeline = new SamplePipeline(mConfig, mSamplePipelineClient, mActiveVideoTrack, mActiveAudioTrack,
							mSurfaceHolder, mMediaCrypto);
					if (mSamplePipeline.initialize((long)(mPosition * Constants.MICROS_PER_SECOND))) {
						mSamplePipeline.setVolume(mVolume);
						break;
					}
					// Returning here skips the position notification below when the new pipeline
					// fails to initialize.
					return;
				case ERROR:
				// No pipeline is rebuilt after an error or surface loss, so the seek is reported
				// finished at once.
				case REVOKED:
					notifySeekFinished = true;
					break;
				default:
					throwIllegalStateException();
			}

			mEventHandler.notifyPositionChanged(mPosition);
			if (notifySeekFinished) {
				mEventHandler.notifySeekCompleted();
			}
		}

		@Override
		public void onDurationChanged(double duration) {
			Log.v(TAG, "onDurationChanged(), duration=" + duration);
			// Accepted in every state except IDLE and the two surface-creation states, since the
			// data source is prepared only after the surface exists.
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
				case ERROR:
				case REVOKED:
					break;
				default:
					throwIllegalStateException();
			}

			mDuration = duration;
			// Any value is stored, but only a positive one is reported; zero, negative values and
			// NaN are not, while positive infinity is.
			if (mDuration > 0) {
				mEventHandler.notifyDurationChanged(mDuration);
			}
		}

		@Override
		public void onBufferedTimeRangeChanged(long sourceId, double startTime, double stopTime) {
			Log.v(TAG, "onBufferedTimeRangeChanged(), sourceId=" + sourceId + ", start="
					+ startTime + ", end=" + stopTime);
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
				case ERROR:
				case REVOKED:
					break;
				default:
					throwIllegalStateException();
			}

			// NaN bounds are replaced: start becomes the current position and stop collapses to
			// start. For example, with both NaN at position 30.0, the range (30.0, 30.0) is
			// reported.
			if (Double.isNaN(startTime)) {
				startTime = mPosition;
			}

			if (Double.isNaN(stopTime)) {
				stopTime = startTime;
			}

			mEventHandler.notifyBufferedTimeRangeChanged(sourceId, startTime, stopTime);
		}

		@Override
		public void onBufferingStarted(long sourceId) {
			Log.v(TAG, "onBufferingStarted(), sourceId=" + sourceId);
			// Unlike the duration and buffered-range callbacks, ERROR and REVOKED throw here.
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
					break;
				default:
					throwIllegalStateException();
			}
			mEventHandler.notifyBufferingStarted(sourceId);
		}

		@Override
		public void onBufferingFinished() {
			Log.v(TAG, "onBufferingFinished()");
			// ERROR swallows the notification; REVOKED throws.
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
					mEventHandler.notifyBufferingFinished();
					break;
				case ERROR:
					break;
				default:
					throwIllegalStateException();
			}
		}

		@Override
		public void onDownloadProgress() {
			Log.v(TAG, "onDownloadProgress()");
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
					mEventHandler.notifyDownloadProgress();
					break;
				case ERROR:
					break;
				default:
					throwIllegalStateException();
			}
		}

		@Override
		public void onDownloadIdle() {
			Log.v(TAG, "onDownloadIdle()");
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
					mEventHandler.notifyDownloadIdle();
					break;
				case ERROR:
					break;
				default:
					throwIllegalStateException();
			}
		}

		@Override
		public void onDownloadError() {
			Log.v(TAG, "onDownloadError()");
			// ERROR and REVOKED throw here rather than being ignored.
			switch (mReadyState) {
				case READY:
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
				case PREPARING_DATA_SOURCE:
				case PREPARING_DATA_SOURCE_SEEKING:
				case PREPARED_CHANGING_TRACKS:
				case PREPARED_SEEKING:
				case END_OF_STREAM:
					break;
				default:
					throwIllegalStateException();
			}

			mEventHandler.notifyDownloadError();
		}
	};

	// Notifications received from the SamplePipeline
	// Notification --> readyState --> action depending on new readyState
	private final SamplePipeline.Client mSamplePipelineClient = new SamplePipeline.Client() {
		@Override
		public void onInitialized() {
			Log.v(TAG, "onInitialized()");
			// The seeking case falls through on purpose: it reports the seek complete and then
			// becomes READY like a plain initialization. The pipeline starts here if play() was
			// called while setup was running.
			switch (mReadyState) {
				case INITIALIZING_PIPELINE_SEEKING:
					mEventHandler.notifySeekCompleted();
				case INITIALIZING_PIPELINE:
					mReadyState = ReadyState.READY;
					if (mPlayState == PlayState.PLAYING) {
						mSamplePipeline.start();
					}
					break;
				default:
					throwIllegalStateException();
			}
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
			Log.v(TAG, "onVideoSizeChanged(), width=" + width + ", height=" + height);
			// In READY the size may change only while playing; during initialization it may change
			// in either play state.
			switch (mReadyState) {
				case READY:
					if (mPlayState != PlayState.PLAYING) {
						throwIllegalStateException();
					}
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
					break;
				default:
					throwIllegalStateException();
			}

			mVideoWidth = width;
			mVideoHeight = height;
			// Reapplies the stored request so the surface is aspect-fitted to the new size.
			setVideoRect(mLastVideoRect.left, mLastVideoRect.top, mLastVideoRect.width(), mLastVideoRect.height());
			mEventHandler.notifyVideoSizeChanged(width, height);
		}

		@Override
		public void onPositionChanged(long positionUs) {
			Log.v(TAG, "onPositionChanged(), positionUs=" + positionUs);
			// Positions are accepted only while READY and PLAYING, because the pipeline runs only
			// then.
			if (mReadyState != ReadyState.READY || mPlayState != PlayState.PLAYING) {
				throwIllegalStateException();
			}

			// Microseconds to seconds, e.g. 2,500,000 becomes 2.5.
			mPosition = positionUs / 1e6;
			mEventHandler.notifyPositionChanged(mPosition);
		}

		@Override
		public void onEndOfStream() {
			Log.v(TAG, "onEndOfStream()");
			switch (mReadyState) {
				case READY:
					if (mPlayState != PlayState.PLAYING) {
						throwIllegalStateException();
					}
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
					break;
				default:
					throwIllegalStateException();
			}

			// The play state is left unchanged; play() from END_OF_STREAM while PAUSED reports the
			// end again, and a seek or track change rebuilds the pipeline.
			mSamplePipeline.release();
			mSamplePipeline = null;
			mReadyState = ReadyState.END_OF_STREAM;
			mEventHandler.notifyPlaybackEnd();
		}

		@Override
		public void onError() {
			Log.v(TAG, "onError()");
			switch (mReadyState) {
				case READY:
					if (mPlayState != PlayState.PLAYING) {
						throwIllegalStateException();
					}
				case INITIALIZING_PIPELINE:
				case INITIALIZING_PIPELINE_SEEKING:
					break;
				default:
					throwIllegalStateException();
			}

			mSamplePipeline.release();
			mSamplePipeline = null;
			mReadyState = ReadyState.ERROR;
			// Forced to PAUSED so that a later play() throws, since ERROR is not accepted there.
			mPlayState = PlayState.PAUSED;
			mEventHandler.notifyDecodingError(PlayerEventHandler.DECODING_ERROR_CONTENT_CORRUPTED);
		}
	};

	// ------------------------------------------------------
	// INIT, RELEASE AND SURFACE HANDLING
	// ------------------------------------------------------
	
	// Init function
	// The process of preparing the player in order to start a media stream takes
	// time. This function initializes the SamplePlayer and therefore transitions
	// from ready state IDLE to CREATING_SURFACE.
	@Override
	public void init(double startPosition, String[] preselectedTrackIds) {
		Log.v(TAG, "init(): position=" + startPosition + ", preselectedTrackIds=" + Arrays.toString(preselectedTrackIds));
		// Allowed only on a fresh or released player.
		if (mReadyState != ReadyState.IDLE || mPlayState != PlayState.PAUSED) {
			throwIllegalStateException();
		}

		mReadyState = ReadyState.CREATING_SURFACE;
		mDuration = 0.0;
		mPosition = startPosition;
		mPreselectedTrackIds = preselectedTrackIds;
		mVolume = 1.0;

		// Surface creation completes through the callback: onSurfaceAvailable continues setup and
		// onSurfaceLost revokes. Size changes are ignored.
		mSurfaceController.createSurface(new SurfaceController.SurfaceCallback() {
			@Override
			public void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
				SamplePlayer.this.onSurfaceAvailable(surfaceHolder);
			}

			@Override
			public void onSurfaceChanged(SurfaceHolder surfaceHolder, int width, int height) {
			}

			@Override
			public void onSurfaceLost(SurfaceHolder surfaceHolder) {
				SamplePlayer.this.onSurfaceLost(surfaceHolder);
			}
		});
	}

	// Stops the playback and player.
	// Sets the playstate to paused and the readystate to idle.
	@Override
	public void release() {
		Log.v(TAG, "release()");
		// The cases fall through on purpose. READY stops a playing pipeline, the pipeline states
		// release it, and every state from data-source preparation on releases the data source.
		// The surface-creation states skip this because prepare has not been called yet. A second
		// release from IDLE throws.
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
				break;
			case READY:
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
				mSamplePipeline.release();
				mSamplePipeline = null;
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case END_OF_STREAM:
			case ERROR:
			case REVOKED:
				mDataSource.release();
				break;
			default:
				throwIllegalStateException();
		}

		// mPosition, mDuration, mSurfaceHolder and mMediaCrypto are not reset here; init resets
		// position and duration.
		mReadyState = ReadyState.IDLE;
		mPlayState = PlayState.PAUSED;
		mActiveVideoTrack = null;
		mActiveAudioTrack = null;
		mSilenceTrack = null;
		mSurfaceController.removeSurface();
		mLastVideoRect.setEmpty();
		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	// Called when a surface is available.
	// The function updates the ready state of the player to PREPARING_DATA_SOURCE.
	// Then it prepares the DataSource from the current position.
	private void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
		Log.v(TAG, "onSurfaceAvailable(), surfaceHolder=" + surfaceHolder);
		// Surface callbacks must run on the backend thread, which is the thread that owns all of
		// this state.
		ThreadUtils.throwIfNotOnBackendThread();
		// Both play states are accepted; this only guards against an unexpected value.
		switch (mPlayState) {
			case PAUSED:
			case PLAYING:
				break;
			default:
				throwIllegalStateException();
		}

		switch (mReadyState) {
			case CREATING_SURFACE:
				mReadyState = ReadyState.PREPARING_DATA_SOURCE;
				break;
			case CREATING_SURFACE_SEEKING:
				mReadyState = ReadyState.PREPARING_DATA_SOURCE_SEEKING;
				break;
			default:
				throwIllegalStateException();
		}

		mSurfaceHolder = surfaceHolder;
		// A fresh silence track is created per surface, so mSilenceTrack is non-null from here on
		// and seekTo may call it.
		mSilenceTrack = new SilenceTrack();
		mSilenceTrack.seekTo(mPosition);
		mDataSource.prepare(
			mPosition,
			(mPreselectedTrackIds != null) ? Arrays.asList(mPreselectedTrackIds) : null,
			mDataSourceListener);
		// A seek made while the surface was created is issued now, so that its completion, which
		// PREPARED_SEEKING waits for, follows the prepare.
		if (mReadyState == ReadyState.PREPARING_DATA_SOURCE_SEEKING) {
			mDataSource.seekTo(mPosition);
		}
		mPreselectedTrackIds = null;
	}

	// Called when the surface is lost for whatever reason
	// The function updates the ready state to REVOKED.
	private void onSurfaceLost(SurfaceHolder surfaceHolder) {
		Log.v(TAG, "onSurfaceLost(), surfaceHolder=" + surfaceHolder);
		// Loss during surface creation, or after release, throws. In every other state any
		// pipeline is stopped and released, and the player becomes REVOKED. From then on only
		// data-source callbacks and release are accepted; play, pause, seekTo and setVideoRect
		// throw.
		ThreadUtils.throwIfNotOnBackendThread();
		switch (mReadyState) {
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case END_OF_STREAM:
			case ERROR:
				mReadyState = ReadyState.REVOKED;
				mSurfaceHolder = null;
				mEventHandler.notifyResourcesRevoked(false);
				break;
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
				mReadyState = ReadyState.REVOKED;
				mSamplePipeline.release();
				mSamplePipeline = null;
				mSurfaceHolder = null;
				mEventHandler.notifyResourcesRevoked(false);
				break;
			case READY:
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
				mReadyState = ReadyState.REVOKED;
				mSamplePipeline.release();
				mSamplePipeline = null;
				mSurfaceHolder = null;
				mEventHandler.notifyResourcesRevoked(false);
				break;
			default:
				throwIllegalStateException();
		}
	}

	// ------------------------------------------------------
	// PLAYING, PAUSING, SEEKING AND VOLUME
	// ------------------------------------------------------

	// Start playback
	// Depending on the playstate and the readystate different actions will be taken.
	@Override
	public void play() {
		Log.v(TAG, "play()");
		// IDLE, ERROR and REVOKED throw here.
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case READY:
			case END_OF_STREAM:
				break;
			default:
				throwIllegalStateException();
		}

		switch (mPlayState) {
			case PLAYING:
				break;
			case PAUSED:
				mPlayState = PlayState.PLAYING;
				// Only READY has a pipeline to start. In setup states the PLAYING flag is picked
				// up by onInitialized, and in END_OF_STREAM the end is reported again.
				switch (mReadyState) {
					case READY:
						mSamplePipeline.start();
						break;
					case END_OF_STREAM:
						mEventHandler.notifyPlaybackEnd();
						break;
					default:
						break;
				}
				break;
			default:
				throwIllegalStateException();
		}
	}

	// Pause playback
	// Depending on the playstate and the readystate different actions will be taken.
	@Override
	public void pause() {
		Log.v(TAG, "pause()");
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case READY:
			case END_OF_STREAM:
				break;
			default:
				throwIllegalStateException();
		}

		switch (mPlayState) {
			case PAUSED:
				break;
			case PLAYING:
				mPlayState = PlayState.PAUSED;
				// Only READY has a running pipeline; in other states clearing the flag is enough.
				if (mReadyState == ReadyState.READY) {
					mSamplePipeline.stop();
				}
				break;
			default:
				throwIllegalStateException();
		}
	}

	// SeekTo, updates the position of the playsource.
	// SeekTo updates the ready state of the player and takes care of the following from there
	@Override
	public void seekTo(double position) {
		Log.v(TAG, "seekTo() position=" + position);
		// A seek during a pending seek reports the earlier one aborted and keeps the state, with
		// the newest position winning. During surface creation only the position is stored,
		// because mSilenceTrack and the prepared data source do not exist yet; onSurfaceAvailable
		// issues that seek after prepare. Other states drop the pipeline and wait in
		// PREPARED_SEEKING for onSeekCompleted.
		boolean seekDataSource = true;
		switch (mReadyState) {
			case CREATING_SURFACE:
				mReadyState = ReadyState.CREATING_SURFACE_SEEKING;
				seekDataSource = false;
				break;
			case CREATING_SURFACE_SEEKING:
				mEventHandler.notifySeekAborted();
				seekDataSource = false;
				break;
			case PREPARING_DATA_SOURCE:
				mReadyState = ReadyState.PREPARING_DATA_SOURCE_SEEKING;
				break;
			case PREPARING_DATA_SOURCE_SEEKING:
				mEventHandler.notifySeekAborted();
				break;
			case PREPARED_CHANGING_TRACKS:
			case END_OF_STREAM:
				mReadyState = ReadyState.PREPARED_SEEKING;
				break;
			case PREPARED_SEEKING:
				mEventHandler.notifySeekAborted();
				break;
			case INITIALIZING_PIPELINE:
				// No seek was pending in this state, so no abort is reported.
				mReadyState = ReadyState.PREPARED_SEEKING;
				mSamplePipeline.release();
				mSamplePipeline = null;
				break;
			case INITIALIZING_PIPELINE_SEEKING:
				mReadyState = ReadyState.PREPARED_SEEKING;
				mSamplePipeline.release();
				mSamplePipeline = null;
				mEventHandler.notifySeekAborted();
				break;
			case READY:
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
				mReadyState = ReadyState.PREPARED_SEEKING;
				mSamplePipeline.release();
				mSamplePipeline = null;
				break;
			default:
				throwIllegalStateException();
		}

		mPosition = position;
		if (seekDataSource) {
			mSilenceTrack.seekTo(position);
			mDataSource.seekTo(position);
		}
		// Reported immediately, before the seek finishes, so the caller sees the target position.
		mEventHandler.notifyPositionChanged(position);
	}

	// PlaySource volume
	// The volume can be set depending on the ready state.
	@Override
	public void setVolume(double volume) {
		Log.v(TAG, "setVolume() volume=" + volume);
		// The value is always stored; it is pushed to the pipeline only in the states that have
		// one.
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case END_OF_STREAM:
				mVolume = volume;
				break;
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
			case READY:
				mVolume = volume;
				mSamplePipeline.setVolume(volume);
				break;
			default:
				throwIllegalStateException();
		}
	}

	// ------------------------------------------------------
	// SETUP PLAYING SOURCE
	// ------------------------------------------------------
	@Override
	public void setPlaybackRate(double rate) {
		Log.v(TAG, "setPlaybackRate() rate=" + rate);
		// Not yet implemented.
	}

	@Override
	public void setLoop(boolean loop) {
	}

	@Override
	public Player.TimeRange[] getSeekableTimeRanges() {
		Log.v(TAG, "getSeekableTimeRanges()");
		return null;
	}

	@Override
	public MtkMediaPlayer getMtkMediaPlayer() {
		return null;
	}

	@Override
	public void setMediaCrypto(MediaCrypto mediaCrypto) {
		Log.v(TAG, "setMediaCrypto() mediaCrypto=" + mediaCrypto);
		// States without a pipeline only store the crypto for the next one. READY falls through to
		// a rebuild: a playing pipeline is stopped, the state becomes INITIALIZING_PIPELINE, and a
		// new pipeline is built at mPosition. Because the play state is unchanged, onInitialized
		// restarts it. INITIALIZING_PIPELINE_SEEKING keeps its state, so the pending seek is still
		// reported. ERROR ignores the call.
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case END_OF_STREAM:
				mMediaCrypto = mediaCrypto;
				break;
			case READY:
				mReadyState = ReadyState.INITIALIZING_PIPELINE;
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
				mSamplePipeline.release();
				mSamplePipeline = null;
				mMediaCrypto = mediaCrypto;
				mSamplePipeline = new SamplePipeline(mConfig, mSamplePipelineClient, mActiveVideoTrack, mActiveAudioTrack,
						mSurfaceHolder, mMediaCrypto);
				if (mSamplePipeline.initialize((long)(mPosition * Constants.MICROS_PER_SECOND))) {
					mSamplePipeline.setVolume(mVolume);
				}
				break;
			case ERROR:
				break;
			default:
				throwIllegalStateException();
		}
	}

	@Override
	public double getStartDate() {
		return Double.NaN;
	}

	// ------------------------------------------------------
	// SETUP OF VIDEO RECT / SIZE ETC
	// ------------------------------------------------------
	@Override
	public void setVideoRect(int left, int top, int width, int height) {
		Log.v(TAG, "setVideoRect(), x=" + left + ", y=" + top + ", width=" + width + ", height=" + height);
		// Accepted in ERROR but not in IDLE or REVOKED.
		switch (mReadyState) {
			case CREATING_SURFACE:
			case CREATING_SURFACE_SEEKING:
			case PREPARING_DATA_SOURCE:
			case PREPARING_DATA_SOURCE_SEEKING:
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
			case READY:
			case END_OF_STREAM:
			case ERROR:
				break;
			default:
				throwIllegalStateException();
		}

		// Stores the unscaled request, converting width and height to right and bottom.
		mLastVideoRect.set(left, top, left + width, top + height);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Fits the video inside the rect with its aspect kept. For 1920x1080 video in a
			// 1000x1000 rect, the candidates are 1777 wide and 562 high. The width overflows, so
			// it becomes 1920*562/1080, which is 999. Centering gives left 0, top 219 and size
			// 999x562.
			int scaledWidth = (int)((float)mVideoWidth * height / mVideoHeight);
			int scaledHeight = (int)((float)mVideoHeight * width / mVideoWidth);
			if (scaledWidth > width) {
				scaledWidth = (int)((float)mVideoWidth * scaledHeight / mVideoHeight);
			} else if (scaledHeight > height) {
				scaledHeight = (int)((float)mVideoHeight * scaledWidth / mVideoWidth);
			}
			left += (width - scaledWidth) / 2;
			top += (height - scaledHeight) / 2;
			width = scaledWidth;
			height = scaledHeight;
		}

		// Without a video track the surface is not moved, so it keeps whatever position it had.
		if (mActiveVideoTrack != null) {
			mSurfaceController.setSurfacePosition(left, top, width, height);
		}
	}

	// ------------------------------------------------------
	// TRACK SELECTION
	// ------------------------------------------------------

	@Override
	public boolean selectTrack(String trackId) {
		Log.v(TAG, "selectTrack(), trackId=" + trackId);
		// The pipeline is always torn down first. The track change then runs as a data-source seek
		// to the current position, and onSeekCompleted builds a pipeline with the new selection.
		// INITIALIZING_PIPELINE_SEEKING becomes PREPARED_SEEKING so its pending seek is still
		// reported; other states become PREPARED_CHANGING_TRACKS. Other states throw.
		switch (mReadyState) {
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
				break;
			// After the end, the seek below rebuilds the pipeline with the new selection.
			case END_OF_STREAM:
				mReadyState = ReadyState.PREPARED_CHANGING_TRACKS;
				break;
			case READY:
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
				mReadyState = (mReadyState == ReadyState.INITIALIZING_PIPELINE_SEEKING) ?
					ReadyState.PREPARED_SEEKING : ReadyState.PREPARED_CHANGING_TRACKS;
				mSamplePipeline.release();
				mSamplePipeline = null;
				break;
			default:
				throwIllegalStateException();
		}

		// An unknown or null id throws RuntimeException, raised after the pipeline has already
		// been released above.
		Track track = getTrackByIdOrThrow(trackId);
		if (CodecUtils.isVideo(track.getMediaFormat())) {
			if (mActiveVideoTrack != null) {
				Log.i(TAG, "Deselecting track: " + mActiveVideoTrack);
				mActiveVideoTrack.setSelected(false);
			} else {
				mSilenceTrack.setSelected(true);
			}

			Log.i(TAG, "Selecting track: " + track);
			mActiveVideoTrack = track;
			mActiveVideoTrack.setSelected(true);
			// Placed once the track is set, since setVideoRect places the surface only with a
			// video track; deselecting one collapsed it.
			setVideoRect(mLastVideoRect.left, mLastVideoRect.top,
					mLastVideoRect.width(), mLastVideoRect.height());
			// Reports the size from the track's format right away, before any pipeline decodes a
			// frame.
			int width = CodecUtils.getWidthFromMediaFormat(mActiveVideoTrack.getMediaFormat());
			int height = CodecUtils.getHeightFromMediaFormat(mActiveVideoTrack.getMediaFormat());
			mEventHandler.notifyVideoSizeChanged(width, height);
		} else if (CodecUtils.isAudio(track.getMediaFormat())) {
			// The silence track is never deselected here, because its selection follows the video
			// track instead.
			if (mActiveAudioTrack != mSilenceTrack) {
				Log.i(TAG, "Deselecting track: " + mActiveAudioTrack);
				mActiveAudioTrack.setSelected(false);
			}
			mActiveAudioTrack = track;
			mActiveAudioTrack.setSelected(true);
		} else {
			throw new RuntimeException("Unexpected track format: " + track.getMediaFormat());
		}

		// Always returns true; failures surface as exceptions.
		mEventHandler.notifyTracksUpdated(mDataSource.getTracks());
		mSilenceTrack.seekTo(mPosition);
		mDataSource.seekTo(mPosition);
		mEventHandler.notifyPositionChanged(mPosition);
		return true;
	}

	@Override
	public boolean deselectTrack(String trackId) {
		Log.v(TAG, "deselectTrack(), trackId=" + trackId);
		// Same teardown and state choice as selectTrack; the seek at the end rebuilds the pipeline
		// without the track.
		switch (mReadyState) {
			case PREPARED_CHANGING_TRACKS:
			case PREPARED_SEEKING:
				break;
			// After the end, the seek below rebuilds the pipeline with the new selection.
			case END_OF_STREAM:
				mReadyState = ReadyState.PREPARED_CHANGING_TRACKS;
				break;
			case READY:
				if (mPlayState == PlayState.PLAYING) {
					mSamplePipeline.stop();
				}
			case INITIALIZING_PIPELINE:
			case INITIALIZING_PIPELINE_SEEKING:
				mReadyState = (mReadyState == ReadyState.INITIALIZING_PIPELINE_SEEKING) ?
					ReadyState.PREPARED_SEEKING : ReadyState.PREPARED_CHANGING_TRACKS;
				mSamplePipeline.release();
				mSamplePipeline = null;
				break;
			default:
				throwIllegalStateException();
		}

		Track track = getTrackByIdOrThrow(trackId);
		// The id only decides whether video or audio is dropped; the currently active track of
		// that kind is the one deselected.
		if (CodecUtils.isVideo(track.getMediaFormat())) {
			Log.i(TAG, "Deselecting track: " + mActiveVideoTrack);
			mActiveVideoTrack.setSelected(false);
			mActiveVideoTrack = null;
			// Without video the surface is collapsed to zero size and the silence track is
			// deselected.
			mEventHandler.notifyVideoSizeChanged(0, 0);
			mSurfaceController.setSurfacePosition(0, 0, 0, 0);
			mSilenceTrack.setSelected(false);
		} else if (CodecUtils.isAudio(track.getMediaFormat())) {
			Log.i(TAG, "Deselecting track: " + mActiveAudioTrack);
			mActiveAudioTrack.setSelected(false);
			Log.i(TAG, "No audio track selected, using silence track");
			// Audio is never left empty: the silence track takes its place.
			mActiveAudioTrack = mSilenceTrack;
		} else {
			throw new RuntimeException("Unexpected track format: " + track.getMediaFormat());
		}

		mEventHandler.notifyTracksUpdated(mDataSource.getTracks());
		mSilenceTrack.seekTo(mPosition);
		mDataSource.seekTo(mPosition);
		mEventHandler.notifyPositionChanged(mPosition);
		return true;
	}

	/**
	 * Returns false when neither a selected video track nor a selected audio track exists. Tracks
	 * with no format are skipped.
	 */
	private boolean selectInitialTracks(Track[] tracks) {
		Log.v(TAG, "selectInitialTracks(), tracks=" + Arrays.toString(tracks));
		mActiveVideoTrack = null;
		mActiveAudioTrack = null;
		// The first selected track of each kind wins, and any later selected track of that kind is
		// deselected. For example, with video A and video B both selected and audio C unselected,
		// A becomes active, B is deselected and the silence track stands in for audio.
		for (Track track : tracks) {
			MediaFormat mediaFormat = track.getMediaFormat();
			if (mediaFormat == null) {
				continue;
			}

			if (CodecUtils.isVideo(mediaFormat) && track.isSelected()) {
				if (mActiveVideoTrack == null) {
					mActiveVideoTrack = track;
					// Places the surface as soon as a video track exists, using the rect stored
					// earlier.
					setVideoRect(mLastVideoRect.left, mLastVideoRect.top,
							mLastVideoRect.width(), mLastVideoRect.height());
				} else {
					track.setSelected(false);
				}
			} else if (CodecUtils.isAudio(mediaFormat) && track.isSelected()) {
				if (mActiveAudioTrack == null) {
					mActiveAudioTrack = track;
				} else {
					track.setSelected(false);
				}
			}
		}

		if (mActiveVideoTrack == null && mActiveAudioTrack == null) {
			return false;
		}

		mEventHandler.notifyTracksUpdated(tracks);
		// A duration not yet known is reported as positive infinity so that the client has a
		// value.
		if (mDuration <= 0.0) {
			mDuration = Double.POSITIVE_INFINITY;
			mEventHandler.notifyDurationChanged(mDuration);
		}

		if (mActiveVideoTrack != null) {
			int width = CodecUtils.getWidthFromMediaFormat(mActiveVideoTrack.getMediaFormat());
			int height = CodecUtils.getHeightFromMediaFormat(mActiveVideoTrack.getMediaFormat());
			mEventHandler.notifyVideoSizeChanged(width, height);
		} else {
			mEventHandler.notifyVideoSizeChanged(0, 0);
		}

		if (mActiveAudioTrack == null) {
			Log.i(TAG, "No audio track selected, using silence track");
			mActiveAudioTrack = mSilenceTrack;
		}

		// The silence track stays selected only when video is playing.
		mSilenceTrack.setSelected(mActiveVideoTrack != null);
		return true;
	}

	// ------------------------------------------------------
	// HELPERS
	// ------------------------------------------------------

	// Cycles through all the tracks in order to find the track with the correct id.
	// It can later be used to select or deselect tracks.
	private Track getTrackByIdOrThrow(String trackId) {
		// Linear scan of the data source's current tracks, returning the first id match; a null id
		// never matches, so it throws.
		Log.v(TAG, "getTrackByIdOrThrow(), trackId=" + trackId);
		for (Track track : mDataSource.getTracks()) {
			if (track.getId().equals(trackId)) {
				return track;
			}
		}
		throw new RuntimeException("Unexpected track id: " + trackId);
	}

	/**
	 * Default branch of every state check; the message carries both states for diagnosis.
	 */
	private void throwIllegalStateException() {
		throw new IllegalStateException("readyState=" + mReadyState + ", playState=" + mPlayState);
	}
}
