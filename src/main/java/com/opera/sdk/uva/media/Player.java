/*
 * Drives one media playback session for native code through two state enums: ReadyState tracks how
 * far setup has got, and PlayState records whether play or pause was last requested. init asks
 * SurfaceController for a surface, and its arrival opens the DataSource. The data source
 * listener's onTracksChanged and onCompleted callbacks select tracks and build a SamplePipeline.
 * The pipeline client's callbacks then move the player to READY, END_OF_STREAM or ERROR. Each
 * entry point checks the current states first and throws IllegalStateException on a combination it
 * does not accept. Position, duration, buffering, track lists, text cues and errors go back to
 * native through the handle given to create.
 */
package com.opera.sdk.uva.media;

import android.graphics.Rect;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.opera.sdk.uva.UvaBackend;
import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.util.Arrays;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

/**
 * Instances are built only through create; the constructor is private.
 */
@JNINamespace("uvabackend::media")
class Player {
  /**
   * Factory called from native code; nativePlayer is the handle that every later native callback
   * passes back.
   */
  @CalledByNative
  private static Player create(MediaClient mediaClient, long nativePlayer, DataSource dataSource,
          UvaBackend.Config config) {
    return new Player(mediaClient, nativePlayer, dataSource, config);
  }

  /**
   * Leaves the player IDLE and PAUSED, with no surface, tracks or pipeline. init must run next,
   * since it alone accepts IDLE.
   */
  private Player(MediaClient mediaClient, long nativePlayer, DataSource dataSource,
          UvaBackend.Config config) {
    nativePlayer_ = nativePlayer;
    config_ = config;
    dataSource_ = dataSource;
    surfaceController_ = new SurfaceController(mediaClient);
    surfaceHolder_ = null;
    mediaCrypto_ = null;
    videoTrack_ = null;
    audioTrack_ = null;
    silenceTrack_ = null;

    samplePipeline_ = null;
    readyState_ = ReadyState.IDLE;
    playState_ = PlayState.PAUSED;
    duration_ = 0.0;
    position_ = 0.0;
    videoWidth_ = 0;
    videoHeight_ = 0;
    videoRect_ = new Rect();
  }

  /**
   * Precondition: IDLE and PAUSED, which holds after construction or after release. Any other
   * state throws before anything changes. The start position and preselected ids are held until
   * the surface arrives, and volume is reset to full.
   */
  @CalledByNative
  private void init(double position, String[] preselectedTrackIds) {
    Log.debug(TAG, "init(): position=" + position
        + ", preselectedTrackIds=" + Arrays.toString(preselectedTrackIds));

    if (readyState_ != ReadyState.IDLE || playState_ != PlayState.PAUSED) {
      throwInvalidState();
    }
    readyState_ = ReadyState.CREATING_SURFACE;
    // Zero means no duration is known yet, so selectInitialTracks reports infinity unless
    // onProgress has already reported a positive value.
    duration_ = 0.0;
    position_ = position;
    preselectedTrackIds_ = preselectedTrackIds;
    volume_ = 1.0;

    // Both callbacks are routed to methods that check they run on the backend thread, so the
    // surface states change only there.
    surfaceController_.createSurface(new SurfaceController.SurfaceCallback() {
        @Override
        public void onAvailable(SurfaceHolder surfaceHolder) {
          onSurfaceAvailable(surfaceHolder);
        }

        @Override
        public void onLost(SurfaceHolder surfaceHolder) {
          onSurfaceLost(surfaceHolder);
        }
      });
  }

  /**
   * Tears down in stages by deliberate fall-through. READY stops a playing pipeline, then joins
   * the pipeline release, then joins the data source close. The CREATING_SURFACE states have
   * opened nothing yet, so only the surface is removed. Afterwards the player is IDLE and PAUSED
   * again, so init can be called once more; calling release while already IDLE throws.
   */
  @CalledByNative
  private void release() {
    Log.debug(TAG, "release()");

    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
        break;
      // No break: after stopping, READY falls into the pipeline release below.
      case READY:
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
        samplePipeline_.release();
        samplePipeline_ = null;
      // These states hold an open data source but no pipeline, and the pipeline states fall
      // through to here as well.
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
      case ERROR:
      case REVOKED:
        invalidateTextData();
        dataSource_.close();
        break;
      default:
        throwInvalidState();
    }

    // Reset for every accepted state, including the surface-only states that skipped the switch
    // body.
    readyState_ = ReadyState.IDLE;
    playState_ = PlayState.PAUSED;
    videoTrack_ = null;
    audioTrack_ = null;
    silenceTrack_ = null;

    surfaceController_.removeSurface();
    videoRect_.setEmpty();
    videoWidth_ = 0;
    videoHeight_ = 0;
  }

  /**
   * Accepts only the two CREATING_SURFACE states. The SEEKING variant carries the pending seek
   * forward: seekTo already stored the new position in position_, so the data source opens there
   * directly.
   */
  private void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
    Log.debug(TAG, "onSurfaceAvailable(), surfaceHolder=" + surfaceHolder);

    ThreadUtils.throwIfNotOnBackendThread();

    switch (playState_) {
      case PAUSED:
      case PLAYING:
        break;
      default:
        throwInvalidState();
    }
    switch (readyState_) {
      case CREATING_SURFACE:
        readyState_ = ReadyState.PREPARING_DATA_SOURCE;
        break;
      case CREATING_SURFACE_SEEKING:
        readyState_ = ReadyState.PREPARING_DATA_SOURCE_SEEKING;
        break;
      default:
        throwInvalidState();
    }

    surfaceHolder_ = surfaceHolder;
    // A fresh silence track is made for each surface. Track selection later uses it as the audio
    // track when no real audio is chosen.
    silenceTrack_ = new SilenceTrack();
    silenceTrack_.setVolume(position_);
    dataSource_.open(position_,
        preselectedTrackIds_ != null ? Arrays.asList(preselectedTrackIds_) : null,
        dataSourceListener_);
    // Preselected ids apply only to this first open; the reopen in seekTo passes null instead.
    preselectedTrackIds_ = null;
  }

  /**
   * Moves any state that has an open data source to REVOKED and tells native the resources are
   * gone. A pipeline is stopped and released if one exists, but the data source stays open until
   * release closes it. Once the player is REVOKED, onTracksChanged ignores new track lists.
   */
  private void onSurfaceLost(SurfaceHolder surfaceHolder) {
    Log.debug(TAG, "onSurfaceLost(), surfaceHolder=" + surfaceHolder);

    ThreadUtils.throwIfNotOnBackendThread();

    switch (readyState_) {
      case READY:
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      // READY falls through here after stopping, so that all three pipeline states release the
      // pipeline.
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
      {
        readyState_ = ReadyState.REVOKED;
        samplePipeline_.release();
        samplePipeline_ = null;
        surfaceHolder_ = null;
        nativeOnResourcesRevoked(nativePlayer_);
        break;
      }
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
      case ERROR:
      {
        readyState_ = ReadyState.REVOKED;
        surfaceHolder_ = null;
        nativeOnResourcesRevoked(nativePlayer_);
        break;
      }
      default:
        throwInvalidState();
    }
  }

  /**
   * Records PLAYING in every accepted state, but the pipeline starts right away only in READY;
   * otherwise onInitialized starts it later when it sees PLAYING. In END_OF_STREAM, native is told
   * again at once that playback ended. A second play is a no-op, and ERROR, REVOKED and IDLE
   * throw.
   */
  @CalledByNative
  private void play() {
    Log.debug(TAG, "play()");
    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
      case READY:
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
        break;
      case END_OF_STREAM:
        break;
      default:
        throwInvalidState();
    }
    switch (playState_) {
      case PAUSED:
        playState_ = PlayState.PLAYING;
        // No default: in the other ready states only the flag changes.
        switch (readyState_) {
          case READY:
            samplePipeline_.start();
            break;
          case END_OF_STREAM:
            nativeOnPlaybackEnd(nativePlayer_);
            break;
        }
        break;
      case PLAYING:
        break;
      default:
        throwInvalidState();
    }
  }

  /**
   * Mirror of play. PAUSED is recorded in any accepted state, and the pipeline is stopped only if
   * one is running in READY.
   */
  @CalledByNative
  private void pause() {
    Log.debug(TAG, "pause()");
    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
      case READY:
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
        break;
      case END_OF_STREAM:
        break;
      default:
        throwInvalidState();
    }
    switch (playState_) {
      case PAUSED:
        break;
      case PLAYING:
        playState_ = PlayState.PAUSED;
        if (readyState_ == ReadyState.READY) {
          samplePipeline_.stop();
        }
        break;
      default:
        throwInvalidState();
    }
  }

  /**
   * Each branch moves to a state that still owes a seek completion. A seek already in flight is
   * reported to native as aborted before the new one replaces it. States with a pipeline discard
   * it and ask the data source to seek; its onCompleted rebuilds the pipeline in
   * INITIALIZING_PIPELINE_SEEKING, and onInitialized reports the seek as done. In the
   * CREATING_SURFACE states no data source is open yet, so only position_ is updated, and
   * onSurfaceAvailable opens at it.
   */
  @CalledByNative
  private void seekTo(double position) {
    Log.debug(TAG, "seekTo() position=" + position);
    boolean shouldSeek = false;
    switch (readyState_) {
      case CREATING_SURFACE:
        readyState_ = ReadyState.CREATING_SURFACE_SEEKING;
        break;
      case CREATING_SURFACE_SEEKING:
        nativeOnSeekAborted(nativePlayer_);
        break;
      // READY stops playback, then falls through to share the pipeline discard with
      // INITIALIZING_PIPELINE.
      case READY:
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      case INITIALIZING_PIPELINE:
        readyState_ = ReadyState.PREPARED_SEEKING;
        samplePipeline_.release();
        samplePipeline_ = null;
        shouldSeek = true;
        break;
      case INITIALIZING_PIPELINE_SEEKING:
        readyState_ = ReadyState.PREPARED_SEEKING;
        samplePipeline_.release();
        samplePipeline_ = null;
        nativeOnSeekAborted(nativePlayer_);
        shouldSeek = true;
        break;
      case PREPARING_DATA_SOURCE:
        readyState_ = ReadyState.PREPARING_DATA_SOURCE_SEEKING;
        shouldSeek = true;
        break;
      case PREPARING_DATA_SOURCE_SEEKING:
        nativeOnSeekAborted(nativePlayer_);
        shouldSeek = true;
        break;
      // With a video or audio track still chosen, the open data source can simply seek; otherwise
      // the other branch reopens it.
      case PREPARED_CHANGING_TRACKS:
      case END_OF_STREAM:
        if (audioTrack_ != null || videoTrack_ != null) {
          readyState_ = ReadyState.PREPARED_SEEKING;
          shouldSeek = true;
        } else {
          // No tracks were selected, so the data source has to be reopened.
          readyState_ = ReadyState.PREPARING_DATA_SOURCE_SEEKING;
          dataSource_.close();
          // The reopen reports tracks again through onTracksChanged, which sees
          // PREPARING_DATA_SOURCE_SEEKING and moves to PREPARED_SEEKING to wait for this seek's
          // onCompleted.
          dataSource_.open(position, null, dataSourceListener_);
          shouldSeek = true;
        }
        break;
      case PREPARED_SEEKING:
        nativeOnSeekAborted(nativePlayer_);
        shouldSeek = true;
        break;
      default:
        throwInvalidState();
        shouldSeek = true;
    }

    // Stored and reported in every accepted state, even when no data source seek is issued.
    position_ = position;
    if (shouldSeek) {
      // Cues belong to the old position, so native drops them before the data source moves.
      invalidateTextData();
      silenceTrack_.setVolume(position_);
      dataSource_.seekTo(position_);
    }
    nativeOnPositionChanged(nativePlayer_, position_);
  }

  /**
   * volume_ is kept in every accepted state because each new pipeline gets it right after a
   * successful initialize. It is also forwarded immediately when a pipeline exists. ERROR, REVOKED
   * and IDLE throw.
   */
  @CalledByNative
  private void setVolume(double volume) {
    Log.debug(TAG, "setVolume() volume=" + volume);
    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
        volume_ = volume;
        break;
      case READY:
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
        volume_ = volume;
        samplePipeline_.setVolume(volume_);
        break;
      default:
        throwInvalidState();
    }
  }

  @CalledByNative
  private void setPlaybackRate(double playbackRate) {
    Log.debug(TAG, "setPlaybackRate() rate=" + playbackRate);
  }

  /**
   * Stored for pipelines built later. If a pipeline exists, it is rebuilt at position_ with the
   * new crypto object. READY drops to INITIALIZING_PIPELINE so that onInitialized restarts
   * playback, while INITIALIZING_PIPELINE_SEEKING keeps its state so the seek completion is still
   * reported. In ERROR the call is ignored and the crypto is not stored.
   */
  @CalledByNative
  private void setMediaCrypto(MediaCrypto mediaCrypto) {
    Log.debug(TAG, "setMediaCrypto() mediaCrypto=" + mediaCrypto);
    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
        mediaCrypto_ = mediaCrypto;
        break;
      case READY:
        // Set before the fall-through, so the shared rebuild below leaves READY as
        // INITIALIZING_PIPELINE.
        readyState_ = ReadyState.INITIALIZING_PIPELINE;
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
        samplePipeline_.release();
        samplePipeline_ = null;
        mediaCrypto_ = mediaCrypto;
        samplePipeline_ = new SamplePipeline(
            config_, pipelineClient_, videoTrack_, audioTrack_, surfaceHolder_, mediaCrypto_);
        // position_ is in seconds and the pipeline takes microseconds, so 2.5 becomes 2500000.
        // Volume is applied only when initialize returns true.
        if (samplePipeline_.initialize((long) (position_ * 1000000L))) {
          samplePipeline_.setVolume(volume_);
        }
        break;
      case ERROR:
        break;
      default:
        throwInvalidState();
    }
  }

  /**
   * Stores the requested rectangle so it can be reapplied when the video size or track changes.
   * The surface itself moves only while a video track is selected. Until the pipeline reports a
   * decoded size, the surface fills the whole rectangle.
   */
  @CalledByNative
  private void setVideoRect(int left, int top, int width, int height) {
    Log.debug(TAG, "setVideoRect(), "
        + "x=" + left + ", y=" + top + ", width=" + width + ", height=" + height);
    switch (readyState_) {
      case CREATING_SURFACE:
      case CREATING_SURFACE_SEEKING:
      case READY:
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
      case PREPARING_DATA_SOURCE:
      case PREPARING_DATA_SOURCE_SEEKING:
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
      case ERROR:
        break;
      default:
        throwInvalidState();
    }
    videoRect_.set(left, top, left + width, top + height);

    int finalWidth = width;
    int finalHeight = height;
    int finalLeft = left;
    int finalTop = top;
    // Fit the video into the rectangle keeping its aspect ratio, centered.
    if ((videoWidth_ > 0) && (videoHeight_ > 0)) {
      // Example: a 1920x1080 video in a 1000x1000 rectangle gives finalWidth 1777 and finalHeight
      // 562. The width overflows, so finalWidth is recomputed from 562 to 999, and the offsets are
      // 0 and 219.
      finalWidth = (int) ((float) videoWidth_ * height / videoHeight_);
      finalHeight = (int) ((float) videoHeight_ * width / videoWidth_);
      if (finalWidth > width) {
        finalWidth = (int) ((float) videoWidth_ * finalHeight / videoHeight_);
      } else if (finalHeight > height) {
        finalHeight = (int) ((float) videoHeight_ * finalWidth / videoWidth_);
      }
      finalLeft += (width - finalWidth) / 2;
      finalTop += (height - finalHeight) / 2;
    }

    // Callers that change videoTrack_ call this method again, so the surface follows the
    // selection.
    if (videoTrack_ != null) {
      surfaceController_.setSurfacePosition(finalLeft, finalTop, finalWidth, finalHeight);
    }
  }

  /**
   * Discards any pipeline and moves to PREPARED_CHANGING_TRACKS, or to PREPARED_SEEKING if a seek
   * was pending. It then switches the selection, reports the new track list and asks the data
   * source to seek to position_, and onCompleted builds the next pipeline. Only one video track
   * and one audio track are selected at a time. An unknown id throws from getTrackById after the
   * pipeline is already gone.
   */
  @CalledByNative
  private void selectTrack(String id) {
    Log.debug(TAG, "selectTrack(), trackId=" + id);
    switch (readyState_) {
      case READY:
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      // READY falls through after stopping, so it is handled like the pipeline states.
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
        readyState_ = (readyState_ == ReadyState.INITIALIZING_PIPELINE_SEEKING)
            ? ReadyState.PREPARED_SEEKING
            : ReadyState.PREPARED_CHANGING_TRACKS;
        samplePipeline_.release();
        samplePipeline_ = null;
        break;
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
        break;
      default:
        throwInvalidState();
    }

    Track track = getTrackById(id);
    if (CodecUtils.isVideo(track.getFormat())) {
      if (videoTrack_ != null) {
        Log.info(TAG, "Deselecting track: " + videoTrack_);
        videoTrack_.setSelected(false);
      } else {
        silenceTrack_.setSelected(true);
      }
      Log.info(TAG, "Selecting track: " + track);
      videoTrack_ = track;
      videoTrack_.setSelected(true);
      // Placed once the track is set, since setVideoRect places the surface only with a video
      // track; deselecting one collapsed it.
      setVideoRect(videoRect_.left, videoRect_.top, videoRect_.width(), videoRect_.height());
      // The size comes from the track format; onVideoSizeChanged may report a decoded size later.
      int width = CodecUtils.getWidth(videoTrack_.getFormat());
      int height = CodecUtils.getHeight(videoTrack_.getFormat());
      nativeOnVideoSizeChanged(nativePlayer_, width, height);
    } else if (CodecUtils.isAudio(track.getFormat())) {
      // The silence track is left selected because its selection follows the video track and not
      // the audio role.
      if (audioTrack_ != silenceTrack_) {
        Log.info(TAG, "Deselecting track: " + audioTrack_);
        audioTrack_.setSelected(false);
      }
      Log.info(TAG, "Selecting track: " + track);
      audioTrack_ = track;
      audioTrack_.setSelected(true);
    } else if (CodecUtils.isText(track.getFormat())) {
      Log.info(TAG, "Selecting track: " + track);
      track.setSelected(true);
    } else {
      throw new RuntimeException("Unexpected track format: " + track.getFormat());
    }
    // Tracks are reported and the position is resent so native sees the new selection at the
    // unchanged position.
    notifyTracksUpdated(dataSource_.getTracks());
    silenceTrack_.setVolume(position_);
    dataSource_.seekTo(position_);
    nativeOnPositionChanged(nativePlayer_, position_);
  }

  /**
   * Same pipeline teardown and data source seek as selectTrack. The id only decides the kind of
   * track: for video and audio, the currently held videoTrack_ or audioTrack_ is the one
   * deselected. Removing video collapses the surface to zero size and clears the silence track's
   * selection. Removing audio makes the silence track the audio track, and removing text tells
   * native to drop that track's cues.
   */
  @CalledByNative
  private void deselectTrack(String id) {
    Log.debug(TAG, "deselectTrack(), trackId=" + id);
    switch (readyState_) {
      case READY:
        if (playState_ == PlayState.PLAYING) {
          samplePipeline_.stop();
        }
      case INITIALIZING_PIPELINE:
      case INITIALIZING_PIPELINE_SEEKING:
        readyState_ = (readyState_ == ReadyState.INITIALIZING_PIPELINE_SEEKING)
            ? ReadyState.PREPARED_SEEKING
            : ReadyState.PREPARED_CHANGING_TRACKS;
        samplePipeline_.release();
        samplePipeline_ = null;
        break;
      case PREPARED_CHANGING_TRACKS:
      case PREPARED_SEEKING:
      case END_OF_STREAM:
        break;
      default:
        throwInvalidState();
    }

    Track track = getTrackById(id);
    if (CodecUtils.isVideo(track.getFormat())) {
      Log.info(TAG, "Deselecting track: " + videoTrack_);
      videoTrack_.setSelected(false);
      videoTrack_ = null;
      nativeOnVideoSizeChanged(nativePlayer_, 0, 0);
      surfaceController_.setSurfacePosition(0, 0, 0, 0);
      silenceTrack_.setSelected(false);
    } else if (CodecUtils.isAudio(track.getFormat())) {
      Log.info(TAG, "Deselecting track: " + audioTrack_);
      audioTrack_.setSelected(false);
      Log.info(TAG, "No audio track selected, using silence track");
      audioTrack_ = silenceTrack_;
    } else if (CodecUtils.isText(track.getFormat())) {
      Log.info(TAG, "Deselecting track: " + track);
      track.setSelected(false);
      nativeOnTextDataInvalidated(nativePlayer_, track.getName());
    } else {
      throw new RuntimeException("Unexpected track format: " + track.getFormat());
    }
    notifyTracksUpdated(dataSource_.getTracks());
    silenceTrack_.setVolume(position_);
    dataSource_.seekTo(position_);
    nativeOnPositionChanged(nativePlayer_, position_);
  }

  /**
   * Scans from the last track to the first, so among video or audio tracks that still have
   * samples, the highest index wins and the earlier ones are deselected. Tracks with no format are
   * deselected. Text tracks and tracks without samples are left as they are. Returns false when
   * neither a video nor an audio track was found, and both callers then go to END_OF_STREAM.
   */
  private boolean selectInitialTracks(Track[] tracks) {
    Log.debug(TAG, "selectInitialTracks(), tracks=" + Arrays.toString(tracks));
    boolean started = false;

    videoTrack_ = null;
    audioTrack_ = null;
    for (int i = tracks.length - 1; i >= 0; i--) {
      Track track = tracks[i];
      MediaFormat format = track.getFormat();
      if (format == null) {
        track.setSelected(false);
      } else if (CodecUtils.isVideo(format) && track.hasMoreSamples()) {
        if (videoTrack_ == null) {
          videoTrack_ = track;
          setVideoRect(videoRect_.left, videoRect_.top, videoRect_.width(), videoRect_.height());
        } else {
          track.setSelected(false);
        }
      } else if (CodecUtils.isAudio(format) && track.hasMoreSamples()) {
        if (audioTrack_ == null) {
          audioTrack_ = track;
        } else {
          track.setSelected(false);
        }
      }
    }

    if (videoTrack_ != null || audioTrack_ != null) {
      notifyTracksUpdated(tracks);
      // A non-positive duration means none has been reported yet, so native is told the stream is
      // unbounded.
      if (duration_ <= 0.0) {
        duration_ = Double.POSITIVE_INFINITY;
        nativeOnDurationChanged(nativePlayer_, duration_);
      }

      if (videoTrack_ != null) {
        int width = CodecUtils.getWidth(videoTrack_.getFormat());
        int height = CodecUtils.getHeight(videoTrack_.getFormat());
        nativeOnVideoSizeChanged(nativePlayer_, width, height);
      } else {
        nativeOnVideoSizeChanged(nativePlayer_, 0, 0);
      }

      // Video-only content gets the silence track as its audio track, so the pipeline always
      // receives one.
      if (audioTrack_ == null) {
        Log.info(TAG, "No audio track selected, using silence track");
        audioTrack_ = silenceTrack_;
      }
      // Selected only when there is video. With audio alone, the real track is the audio track and
      // the silence track stays unselected.
      silenceTrack_.setSelected(videoTrack_ != null);

      started = true;
    }
    return started;
  }

  /**
   * Builds parallel arrays indexed like tracks for one native call. Languages are always empty
   * strings, and the per-track ready flag is whether samples remain. A track that is none of the
   * three kinds throws before native is called, so native gets no partial list.
   */
  private void notifyTracksUpdated(Track[] tracks) {
    Log.debug(TAG, "notifyTracksUpdated(), tracks=" + Arrays.toString(tracks));

    final int length = tracks.length;
    String[] selectedIds = new String[length];
    String[] lang = new String[length];
    int[] type = new int[length];
    boolean[] readyState = new boolean[length];
    long[] sourceIds = new long[length];
    for (int i = 0; i < length; i++) {
      Track track = tracks[i];
      MediaFormat format = track.getFormat();

      lang[i] = "";
      selectedIds[i] = track.getName();
      readyState[i] = track.hasMoreSamples();
      sourceIds[i] = track.getSourceId();

      // Track type: 0 = video, 1 = audio, 2 = text.
      if (CodecUtils.isVideo(format)) {
        type[i] = 0;
      } else if (CodecUtils.isAudio(format)) {
        type[i] = 1;
      } else if (CodecUtils.isText(format)) {
        type[i] = 2;
      } else {
        throw new RuntimeException("Unexpected track format: " + format);
      }
    }

    nativeOnTracksUpdated(nativePlayer_, selectedIds, lang, type, readyState, sourceIds);
  }

  /**
   * Linear search by name over the data source's current tracks; the first match wins, and no
   * match throws RuntimeException.
   */
  private Track getTrackById(String id) {
    Log.debug(TAG, "getTrackByIdOrThrow(), trackId=" + id);
    for (Track track : dataSource_.getTracks()) {
      if (track.getName().equals(id)) {
        return track;
      }
    }
    throw new RuntimeException("Unexpected track id: " + id);
  }

  /**
   * A null track list is skipped. Only text tracks that still have samples are reported as
   * invalidated.
   */
  private void invalidateTextData() {
    Log.debug(TAG, "invalidateTextDataIfPresent()");
    Track[] tracks = dataSource_.getTracks();
    if (tracks != null) {
      for (Track track : tracks) {
        if (track.hasMoreSamples() && CodecUtils.isText(track.getFormat())) {
          nativeOnTextDataInvalidated(nativePlayer_, track.getName());
        }
      }
    }
  }

  /**
   * Called on each pipeline position update. It drains every text track that still has samples,
   * dispatching on its MIME type, and any other MIME type throws.
   */
  private void updateTextData() {
    Log.debug(TAG, "updateTextDataIfPresent()");
    for (Track track : dataSource_.getTracks()) {
      if (track.hasMoreSamples() && CodecUtils.isText(track.getFormat())) {
        String mimeType = track.getFormat().getString(MediaFormat.KEY_MIME);
        switch (mimeType) {
          case "text/vtt":
            updateWebVttTextData(track);
            break;
          case "application/ttml+xml":
            updateTtmlTextData(track);
            break;
          default:
            throw new RuntimeException("Unexpected text track type: " + mimeType);
        }
      }
    }
  }

  /**
   * Reads until readSample returns null, so every queued sample is consumed. Only those whose
   * flags equal 3 reach native; the rest are dropped.
   */
  private void updateWebVttTextData(Track track) {
    Log.debug(TAG, "updateWebVttTextData(): track=" + track);
    Sample sample;
    while ((sample = track.readSample()) != null) {
      if (sample.getFlags() == 3) {
        nativeOnWebVttTextDataUpdated(
            nativePlayer_, track.getName(), sample.getMimeType(), track.getFontInfos());
      }
    }
  }

  /**
   * Same draining loop as the WebVTT path, but it also passes each sample's duration in seconds.
   */
  private void updateTtmlTextData(Track track) {
    Log.debug(TAG, "updateTtmlTextData(): track=" + track);
    Sample sample;
    while ((sample = track.readSample()) != null) {
      if (sample.getFlags() == 3) {
        nativeOnTtmlTextDataUpdated(nativePlayer_, track.getName(), sample.getMimeType(),
            track.getFontInfos(), sample.getDurationSeconds());
      }
    }
  }

  /**
   * Puts both states in the message so the rejected combination is visible.
   */
  private void throwInvalidState() {
    throw new IllegalStateException("readyState=" + readyState_ + ", playState=" + playState_);
  }

  /**
   * Receives the SamplePipeline's callbacks. Each one first checks that a pipeline phase is
   * current and throws otherwise.
   */
  private final SamplePipeline.Client pipelineClient_ = new SamplePipeline.Client() {
      @Override
      public void onInitialized() {
        Log.debug(TAG, "onInitialized()");
        switch (readyState_) {
          // Reports the pending seek as complete, then falls through to become READY, starting at
          // once if play was requested meanwhile.
          case INITIALIZING_PIPELINE_SEEKING:
            nativeOnSeekCompleted(nativePlayer_);
          case INITIALIZING_PIPELINE:
            readyState_ = ReadyState.READY;
            if (playState_ == PlayState.PLAYING) {
              samplePipeline_.start();
            }
            break;
          default:
            throwInvalidState();
        }
      }

      @Override
      public void onVideoSizeChanged(int width, int height) {
        Log.debug(TAG, "onVideoSizeChanged(), width=" + width + ", height=" + height);
        switch (readyState_) {
          case READY:
            if (playState_ != PlayState.PLAYING) {
              throwInvalidState();
            }
          case INITIALIZING_PIPELINE:
          case INITIALIZING_PIPELINE_SEEKING:
            break;
          default:
            throwInvalidState();
        }

        videoWidth_ = width;
        videoHeight_ = height;
        setVideoRect(videoRect_.left, videoRect_.top, videoRect_.width(), videoRect_.height());
        nativeOnVideoSizeChanged(nativePlayer_, width, height);
      }

      @Override
      public void onPositionChanged(long positionUs) {
        Log.debug(TAG, "onPositionChanged(), positionUs=" + positionUs);
        if (readyState_ != ReadyState.READY || playState_ != PlayState.PLAYING) {
          throwInvalidState();
        }
        position_ = (double) positionUs / 1000000.0;
        nativeOnPositionChanged(nativePlayer_, position_);
        updateTextData();
      }

      @Override
      public void onEndOfStream() {
        Log.debug(TAG, "onEndOfStream()");
        switch (readyState_) {
          case READY:
            if (playState_ != PlayState.PLAYING) {
              throwInvalidState();
            }
          case INITIALIZING_PIPELINE:
            break;
          case INITIALIZING_PIPELINE_SEEKING:
            nativeOnSeekCompleted(nativePlayer_);
            break;
          default:
            throwInvalidState();
        }
        samplePipeline_.release();
        samplePipeline_ = null;
        readyState_ = ReadyState.END_OF_STREAM;
        nativeOnPlaybackEnd(nativePlayer_);
      }

      @Override
      public void onError() {
        Log.debug(TAG, "onError()");
        switch (readyState_) {
          case READY:
            if (playState_ != PlayState.PLAYING) {
              throwInvalidState();
            }
          case INITIALIZING_PIPELINE:
            break;
          case INITIALIZING_PIPELINE_SEEKING:
            nativeOnSeekCompleted(nativePlayer_);
            break;
          default:
            throwInvalidState();
        }
        samplePipeline_.release();
        samplePipeline_ = null;
        readyState_ = ReadyState.ERROR;
        playState_ = PlayState.PAUSED;
        nativeOnDecodingError(nativePlayer_,1);
      }
    };


  /**
   * Receives the data source's callbacks, which advance setup or are forwarded to native.
   */
  private final DataSource.DataSourceListener dataSourceListener_ =
      new DataSource.DataSourceListener() {
      @Override
      public void onTracksChanged(Track[] tracks) {
        Log.debug(TAG, "onPrepared(), tracks=" + Arrays.toString(tracks));
        switch (readyState_) {
          case PREPARING_DATA_SOURCE:
            readyState_ = ReadyState.INITIALIZING_PIPELINE;
            if (!selectInitialTracks(tracks)) {
              readyState_ = ReadyState.END_OF_STREAM;
              nativeOnPlaybackEnd(nativePlayer_);
              break;
            }
            samplePipeline_ = new SamplePipeline(
                config_, pipelineClient_, videoTrack_, audioTrack_, surfaceHolder_, mediaCrypto_);
            if (samplePipeline_.initialize((long) (position_ * 1000000L))) {
              samplePipeline_.setVolume(volume_);
            }
            break;
          case PREPARING_DATA_SOURCE_SEEKING:
            readyState_ = ReadyState.PREPARED_SEEKING;
            if (!selectInitialTracks(tracks)) {
              readyState_ = ReadyState.END_OF_STREAM;
              nativeOnPlaybackEnd(nativePlayer_);
            }
            break;
          case REVOKED:
            break;
          default:
            throwInvalidState();
        }
      }
      @Override
      public void onCompleted() {
        Log.debug(TAG, "onSeekCompleted()");
        boolean invalidState = false;
        switch (readyState_) {
          case PREPARED_CHANGING_TRACKS:
          case PREPARED_SEEKING:
            readyState_ = (readyState_ == ReadyState.PREPARED_SEEKING)
                ? ReadyState.INITIALIZING_PIPELINE_SEEKING
                : ReadyState.INITIALIZING_PIPELINE;
            samplePipeline_ = new SamplePipeline(
                config_, pipelineClient_, videoTrack_, audioTrack_, surfaceHolder_, mediaCrypto_);
            if (samplePipeline_.initialize((long) (position_ * 1000000L))) {
              samplePipeline_.setVolume(volume_);
            } else {
              return;
            }
            break;
          case END_OF_STREAM:
          case ERROR:
          case REVOKED:
            invalidState = true;
            break;
          default:
            throwInvalidState();
        }
        nativeOnPositionChanged(nativePlayer_, position_);
        if (invalidState) {
          nativeOnSeekCompleted(nativePlayer_);
        }
      }

      @Override
      public void onProgress(double duration) {
        Log.debug(TAG, "onDurationChanged(), duration=" + duration);
        switch (readyState_) {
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
            throwInvalidState();
        }
        duration_ = duration;
        if (duration_ > 0) {
          nativeOnDurationChanged(nativePlayer_, duration_);
        }
      }

      @Override
      public void onBufferingUpdate(long sourceId, double start, double end) {
        Log.debug(TAG, "onBufferedTimeRangeChanged(), sourceId=" + sourceId
            + ", start=" + start + ", end=" + end);
        switch (readyState_) {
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
            throwInvalidState();
        }
        if (Double.isNaN(start)) {
          start = position_;
        }
        if (Double.isNaN(end)) {
          end = start;
        }
        nativeOnBufferedTimeRangeChanged(nativePlayer_, sourceId, start, end);
      }

      @Override
      public void onDurationChanged(long sourceId) {
        Log.debug(TAG, "onBufferingStarted(), sourceId=" + sourceId);
        switch (readyState_) {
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
            throwInvalidState();
        }
        nativeOnBufferingStarted(nativePlayer_, sourceId);
      }

      @Override
      public void onStarted() {
        Log.debug(TAG, "onBufferingFinished()");
        switch (readyState_) {
          case READY:
          case INITIALIZING_PIPELINE:
          case INITIALIZING_PIPELINE_SEEKING:
          case PREPARING_DATA_SOURCE:
          case PREPARING_DATA_SOURCE_SEEKING:
          case PREPARED_CHANGING_TRACKS:
          case PREPARED_SEEKING:
          case END_OF_STREAM:
            nativeOnBufferingFinished(nativePlayer_);
            break;
          case ERROR:
            break;
          default:
            throwInvalidState();
        }
      }

      @Override
      public void onStopped() {
        Log.debug(TAG, "onDownloadProgress()");
        switch (readyState_) {
          case READY:
          case INITIALIZING_PIPELINE:
          case INITIALIZING_PIPELINE_SEEKING:
          case PREPARING_DATA_SOURCE:
          case PREPARING_DATA_SOURCE_SEEKING:
          case PREPARED_CHANGING_TRACKS:
          case PREPARED_SEEKING:
          case END_OF_STREAM:
            nativeOnDownloadProgress(nativePlayer_);
            break;
          case ERROR:
            break;
          default:
            throwInvalidState();
        }
      }

      @Override
      public void onError() {
        Log.debug(TAG, "onDownloadIdle()");
        switch (readyState_) {
          case READY:
          case INITIALIZING_PIPELINE:
          case INITIALIZING_PIPELINE_SEEKING:
          case PREPARING_DATA_SOURCE:
          case PREPARING_DATA_SOURCE_SEEKING:
          case PREPARED_CHANGING_TRACKS:
          case PREPARED_SEEKING:
          case END_OF_STREAM:
            nativeOnDownloadIdle(nativePlayer_);
            break;
          case ERROR:
            break;
          default:
            throwInvalidState();
        }
      }

      @Override
      public void onDownloadError() {
        Log.debug(TAG, "onDownloadError()");
        switch (readyState_) {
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
            throwInvalidState();
        }
        nativeOnDownloadError(nativePlayer_);
      }
    };

  /**
   * Handle from create that is passed to every native call.
   */
  private final long nativePlayer_;
  private final UvaBackend.Config config_;
  private final DataSource dataSource_;
  private final SurfaceController surfaceController_;
  private SurfaceHolder surfaceHolder_;
  private MediaCrypto mediaCrypto_;
  /**
   * Null when no video is selected. After selection, audioTrack_ is either a real track or
   * silenceTrack_.
   */
  private Track videoTrack_;
  private Track audioTrack_;
  private SilenceTrack silenceTrack_;
  /**
   * Consumed and cleared by the first onSurfaceAvailable.
   */
  private String[] preselectedTrackIds_;
  /**
   * Reapplied to every pipeline built after a successful initialize.
   */
  private double volume_;

  /**
   * Held in READY, INITIALIZING_PIPELINE and INITIALIZING_PIPELINE_SEEKING. The transitions out of
   * those states release it and set it to null.
   */
  private SamplePipeline samplePipeline_;
  private ReadyState readyState_;
  private PlayState playState_;
  /**
   * In seconds; positive infinity once tracks were selected without a reported duration.
   */
  private double duration_;
  /**
   * In seconds here, converted to microseconds only for the pipeline.
   */
  private double position_;
  /**
   * Decoded size from the pipeline; it stays zero until reported, and release resets it.
   */
  private int videoWidth_;
  private int videoHeight_;
  /**
   * Last rectangle requested by native, reused whenever the surface must be refit.
   */
  private Rect videoRect_;

  /**
   * Callbacks into native code, each keyed by the handle passed to create.
   */
  private native void nativeOnPlaybackEnd(long nativeMediaPlayerBridge);
  private native void nativeOnSeekCompleted(long nativeMediaPlayerBridge);
  private native void nativeOnSeekAborted(long nativeMediaPlayerBridge);
  private native void nativeOnResourcesRevoked(long nativeMediaPlayerBridge);
  private native void nativeOnVideoSizeChanged(long nativeMediaPlayerBridge,
                                               int width, int height);
  private native void nativeOnDurationChanged(long nativeMediaPlayerBridge,
                                              double duration);
  private native void nativeOnPositionChanged(long nativeMediaPlayerBridge,
                                              double position);
  private native void nativeOnBufferedTimeRangeChanged(long nativeMediaPlayerBridge,
                                                       long startIndex, double start, double end);
  private native void nativeOnBufferingStarted(long nativeMediaPlayerBridge, long startIndex);
  private native void nativeOnBufferingFinished(long nativeMediaPlayerBridge);
  private native void nativeOnDownloadProgress(long nativeMediaPlayerBridge);
  private native void nativeOnDownloadIdle(long nativeMediaPlayerBridge);
  private native void nativeOnDownloadError(long nativeMediaPlayerBridge);
  private native void nativeOnDecodingError(long nativeMediaPlayerBridge,
                                            int decodingErrorFlag);
  private native void nativeOnTracksUpdated(long nativeMediaPlayerBridge, String[] selectedIds,
                                            String[] lang, int[] type, boolean[] readyState,
                                            long[] sourceIds);
  private native void nativeOnWebVttTextDataUpdated(long nativeMediaPlayerBridge, String id,
                                                    String text, DownloadableFontInfo[] fonts);
  private native void nativeOnTtmlTextDataUpdated(long nativeMediaPlayerBridge, String id,
                                                  String text, DownloadableFontInfo[] fonts,
                                                  double duration);
  private native void nativeOnTextDataInvalidated(long nativeMediaPlayerBridge, String id);
  /**
   * The SEEKING variants mark a seek in flight. A second seekTo in one of them reports the first
   * seek as aborted.
   */
  private enum ReadyState {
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

  /**
   * Requested play intent, kept separately from readiness so that a play request made during setup
   * takes effect once the pipeline is ready.
   */
  private enum PlayState {
    PAUSED,
    PLAYING
  }

  private static final String TAG = "media_Player";
}
