/*
 * Answers media capability queries from native code on the backend thread: whether a MIME type and
 * codec list can be played, which MIME types are listed, and how many players may be active. It
 * also offers a static lookup of the maximum video size. canPlayType first checks the container
 * type against a fixed list, then runs each codec through isCodecSupported. That method maps the
 * codec name to a MIME type, fetches platform codec capabilities and dispatches to the audio or
 * video checks. Video checks combine platform size and frame-rate queries, a cap taken from a
 * descending table of common resolutions, and profile and level parsing for AVC, HEVC and VP8/VP9.
 */
package com.opera.sdk.uva.media;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.opera.sdk.uva.UvaBackend;
import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.util.Arrays;
import java.util.Locale;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class PlayerCapabilities {
    private static final String TAG = "media_PlayerCapabilities";

    /**
     * Backend settings; only maxNumberOfActivePlayers is read from it.
     */
    private final UvaBackend.Config backendConfig;

    /**
     * Looks up capabilities for the format's MIME type and returns the largest table size the
     * codec accepts; when no capabilities are found it returns a copy of the 1280x720 fallback. An
     * invalid format throws IllegalArgumentException.
     */
    public static Point getMaxVideoSize(MediaFormat format) {
        if (!CodecUtils.isValidMediaFormat(format)) {
            throw new IllegalArgumentException("Invalid media format: " + format);
        }
        MediaCodecInfo.CodecCapabilities codecCapabilities =
                CodecUtils.getCodecCapabilities(format.getString(MediaFormat.KEY_MIME));
        if (codecCapabilities != null) {
            return getMaxSupportedSize(codecCapabilities);
        } else { // fallback
            return new Point(fallbackSize);
        }
    }

    // factory used from the native side
    @CalledByNative
    private static PlayerCapabilities create(UvaBackend.Config backendConfig) {
        // Construction is allowed only on the backend thread, and the constructor checks this
        // again.
        ThreadUtils.throwIfNotOnBackendThread();
        return new PlayerCapabilities(backendConfig);
    }

    /**
     * Container types accepted by isMimeTypeSupported; queries are lowercased with Locale.US
     * before the lookup, so entries must stay lowercase.
     */
    private static final String[] mimeTypes = {
            "application/mp4", "application/vnd.apple.mpegurl", "application/x-mpegurl",
            "video/3gp", "video/3gpp", "video/3gpp2",
            "video/avi", "video/h264", "video/mkv",
            "video/mp4", "video/webm", "video/mpeg",
            "video/mpeg4", "video/mp2t", "video/x-matroska",
            "audio/3gp", "audio/3gpp", "audio/3gpp2",
            "audio/amr", "audio/amr-wb", "audio/aac",
            "audio/aacp", "audio/mp4a-latm", "audio/flac",
            "audio/mid", "audio/midi", "audio/mp2",
            "audio/mp3", "audio/mp4", "audio/mpeg",
            "audio/ogg", "audio/wav", "audio/wave",
            "audio/webm", "audio/vorbis", "audio/x-flac",
            "audio/x-matroska", "audio/x-midi", "audio/x-wav",
    };

    /**
     * Codec prefixes accepted without any platform codec lookup and without size, rate or bitrate
     * checks.
     */
    private static final String[] subtitleCodecs = { "stpp", "ttml", "wvtt" };

    // NOTE: list in descending order
    private static final Point[] videoSizes = {
            new Point(7680, 4320), // 8K UHD
            new Point(3840, 2160), // 4K UHD
            new Point(2560, 1440), // 2K QHD
            new Point(1920, 1080), // Full HD
            new Point(1600, 900),  // HD+
            new Point(1280, 720)   // HD
    };
    /**
     * The smallest videoSizes entry, 1280x720, used when there are no capabilities or no larger
     * match; the table must stay in descending order because getMaxSupportedSize stops at the
     * first supported size.
     */
    private static final Point fallbackSize = videoSizes[videoSizes.length - 1]; // last

    private PlayerCapabilities(UvaBackend.Config backendConfig) {
        ThreadUtils.throwIfNotOnBackendThread();
        this.backendConfig = backendConfig;
    }

    /**
     * Returns true only if the type passes isMimeTypeSupported and every codec passes
     * isCodecSupported with the same width, height, bitrate, channels, frame rate and EOTF, where
     * a negative number means that value was not given. An empty codecs array leaves the result
     * true once the type passes; drmID is only logged.
     */
    @CalledByNative
    private boolean canPlayType(String type, String[] codecs, String drmID,
            int width, int height, int bitrate, int channels,
            double framerate, String eotf
    ) {
        Log.debug(TAG, "canPlayType()"
                + ", type=" + type
                + ", codecs=" + Arrays.toString(codecs)
                + ", drmID=" + drmID
                + ", width=" + width
                + ", height=" + height
                + ", bitrate=" + bitrate
                + ", channels=" + channels
                + ", framerate=" + framerate
                + ", eotf=" + eotf
        );
        ThreadUtils.throwIfNotOnBackendThread();

        boolean supported;

        if (isMimeTypeSupported(type)) {
            supported = true;

            // Stops at the first failing codec; for example, video/mp4 with codecs avc1.64001f and
            // mp4a.40.2 needs both codecs to pass.
            for (String codec : codecs) {
                if (!isCodecSupported(
                        codec, width, height, bitrate, channels, framerate, eotf
                )) {
                    supported = false;
                    Log.debug(TAG, "canPlayType(), codec '" + codec
                            + "' is NOT supported in given configuration");
                    break;
                }
            }

            if (supported) {
                Log.debug(TAG, "canPlayType(), returning true");
            }
        } else {
            Log.debug(TAG, "canPlayType(), type '" + type + "' is NOT supported");
            supported = false;
        }

        return supported;
    }

    /**
     * Every URL is reported as playable; only the calling thread is checked.
     */
    @CalledByNative
    private boolean canPlayUrl(String url) {
        ThreadUtils.throwIfNotOnBackendThread();
        return true;
    }

    @CalledByNative
    private String[] getSupportedMimetypes() {
        ThreadUtils.throwIfNotOnBackendThread();
        return mimeTypes;
    }

    @CalledByNative
    private int getMaxNumberOfActivePlayers() {
        ThreadUtils.throwIfNotOnBackendThread();
        return backendConfig.maxNumberOfActivePlayers;
    }

    /**
     * A null or empty type counts as supported, which leaves the decision to the codec checks;
     * other values are matched case-insensitively, so Video/MP4 becomes video/mp4 and matches.
     */
    private boolean isMimeTypeSupported(String mimetype) {
        return mimetype == null || mimetype.equals("")
                || Arrays.asList(mimeTypes).contains(mimetype.toLowerCase(Locale.US));
    }

    private boolean isCodecSupported(String codec,
            int width, int height, int bitrate, int channels,
            double framerate, String eotf
    ) {
        boolean supported;

        // This test runs before the codec name is examined, so even an empty or subtitle codec
        // fails when an EOTF is given.
        if (eotf != null && !eotf.isEmpty()) {
            // EOTF is not supported
            supported = false;
        } else if (codec == null || codec.equals("")) {
            supported = true; // it's ok (no codec specified)
        } else {
            // Keeps the leading run of lowercase letters and digits: avc1.64001f gives avc1 and
            // mp4a.40.2 gives mp4a, while a string that starts with any other character stays
            // whole.
            String codecName = codec.toLowerCase(Locale.US).replaceAll("^([a-z0-9]+)(.*)", "$1");
            if (Arrays.asList(subtitleCodecs).contains(codecName)) {
                supported = true;
            } else {
                String mimeType = CodecUtils.codecToMimeType(codecName);
                MediaCodecInfo.CodecCapabilities codecCapabilities =
                        CodecUtils.getCodecCapabilities(mimeType);
                if (codecCapabilities != null) {
                    if (mimeType.startsWith("video/")) {
                        return isVideoSupported(codec, mimeType, width, height, framerate,
                                codecCapabilities);
                    } else if (mimeType.startsWith("audio/")) {
                        return isAudioSupported(bitrate, channels, codecCapabilities);
                    }
                }
                // Reached when the mapped type has no platform capabilities or is neither video
                // nor audio.
                supported = false;
            }
        }

        return supported;
    }

    /**
     * A negative bitrate or channel count skips that check. From Lollipop on, the bitrate must lie
     * inside the codec's bitrate range and the channel count must not exceed its maximum input
     * channel count; on older releases only a channel count up to 10 passes.
     */
    private boolean isAudioSupported(int bitrate, int channels,
            MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        boolean supported;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supported = true;
            MediaCodecInfo.AudioCapabilities audioCapabilities =
                    codecCapabilities.getAudioCapabilities();
            if (bitrate >= 0) {
                supported &= audioCapabilities.getBitrateRange().contains(bitrate);
            }
            if (channels >= 0) {
                supported &= audioCapabilities.getMaxInputChannelCount() >= channels;
            }
        } else {
            supported = true;
            if (channels >= 0) {
                supported &= channels <= 10;
            }
        }

        return supported;
    }

    /**
     * Checks only the non-negative arguments; the full codec string is passed on for profile and
     * level parsing.
     */
    private boolean isVideoSupported(String codec, String mimeType, int width, int height,
            double framerate, MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        boolean supported;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supported = true;
            MediaCodecInfo.VideoCapabilities videoCapabilities =
                    codecCapabilities.getVideoCapabilities();

            // The size is checked only when both dimensions are given.
            if (width >= 0 && height >= 0) {
                supported &= videoCapabilities.isSizeSupported(width, height);

                if (framerate >= 0.0) {
                    supported &= videoCapabilities.areSizeAndRateSupported(width, height, framerate);
                }
            } else if (framerate >= 0.0) {
                // Without a size, the frame rate becomes an integer range that must fit inside the
                // codec's supported rates: 29.97 gives [29, 30] and 30.0 gives [30, 30].
                Range<Integer> framerateRange =
                        Range.create((int)framerate, (int)Math.ceil(framerate));
                supported &= videoCapabilities.getSupportedFrameRates().contains(framerateRange);
            }
        } else {
            supported = true;
        }

        // Applies on every release; before Lollipop the cap is the 1280x720 fallback, so a width
        // of 1920 fails there. Width and height are compared separately.
        Point maxSupportedSize = getMaxSupportedSize(codecCapabilities);

        if (width >= 0) {
            supported &= width <= maxSupportedSize.x;
        }
        if (height >= 0) {
            supported &= height <= maxSupportedSize.y;
        }

        // Profile and level checks run only for these MIME types; all other types are decided by
        // the size and rate checks alone.
        switch (mimeType) {
            case "video/hevc":
                supported &= isHevcLevelSupported(codec, codecCapabilities);
                break;
            case "video/avc":
                supported &= isAvcLevelSupported(codec, codecCapabilities);
                break;
            case "video/x-vnd.on2.vp8":
            case "video/x-vnd.on2.vp9":
                supported &= isVpxLevelSupported(codec, codecCapabilities);
                break;
            default:
                // ok
        }

        return supported;
    }

    /**
     * Returns a copy, so callers cannot alter the shared table entries. A codec that rejects
     * 7680x4320 and 3840x2160 but accepts 2560x1440 gives 2560x1440; before Lollipop, or without
     * video capabilities, the result is 1280x720.
     */
    private static Point getMaxSupportedSize(
            MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        Point maxSupportedSize = fallbackSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCapabilities =
                    codecCapabilities.getVideoCapabilities();
            // check video sizes in descending order and take first match
            if (videoCapabilities != null) {
                for (Point size : videoSizes) {
                    if (videoCapabilities.isSizeSupported(size.x, size.y)) {
                        maxSupportedSize = size;
                        break;
                    }
                }
            }
        }

        return new Point(maxSupportedSize);
    }

    private boolean isAvcLevelSupported(String codec,
            MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        // Examples of AVC codecs:
        //    avc1.64001f
        //     |    |  |
        //     |    |  \--- level 31
        //     |    \--- profile HIGH
        //     \--- AVC
        //    avc1.420016
        //     |    |  |
        //     |    |  \--- level 22
        //     |    \--- profile BASELINE
        //     \--- AVC
        boolean supported = true;

        // For avc1.64001f, characters 5-6 give 64 and characters 9-10 give 1f. A string too short
        // for a field yields Integer.MAX_VALUE, which also fails the fallback limits below.
        int profile = codec.length() >= 7
                ? CodecUtils.parseAvcProfile(codec.substring(5, 7))
                : Integer.MAX_VALUE;
        int level = codec.length() >= 11
                ? CodecUtils.parseAvcLevel(codec.substring(9, 11))
                : Integer.MAX_VALUE;

        // Passes when some listed entry has a profile constant and a level constant both at least
        // the requested ones; with no list, anything up to High profile at Level 4 is accepted.
        if (codecCapabilities != null && codecCapabilities.profileLevels.length > 0) {
            supported = false;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapabilities.profileLevels) {
                if (profileLevel.profile >= profile && profileLevel.level >= level) {
                    supported = true;
                    break;
                }
            }
        } else {
            supported = profile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    && level <= MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        }

        return supported;
    }

    private boolean isHevcLevelSupported(String codec,
            MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        // Examples of HEVC codecs:
        //    hev1.1.60.L147.B0
        //     |   | | |    |
        //     |   | | |    \--- ignored
        //     |   | | \--- level
        //     |   | \--- general_profile_compatibility_flags
        //     |   \--- profile_idc
        //     \--- Hevc codec
        //    hev1.2.4.L153.B0
        boolean supported;

        if (codecCapabilities != null && codecCapabilities.profileLevels.length > 0) {
            supported = false;
            // hev1.1.60.L147.B0 splits into hev1, 1, 60, L147 and B0; element 1 is parsed as the
            // profile and element 3 as the level.
            String[] splittedCodecStr = codec.split("\\.");

            int profile = splittedCodecStr.length > 1
                    ? CodecUtils.parseHevcProfile(splittedCodecStr[1])
                    : Integer.MAX_VALUE;

            int level = splittedCodecStr.length > 3
                    ? CodecUtils.parseHevcLevel(splittedCodecStr[3])
                    : Integer.MAX_VALUE;

            for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapabilities.profileLevels)
            {
                if (profileLevel.profile >= profile && profileLevel.level >= level) {
                    supported = true;
                    break;
                }
            }
        } else {
            // With no listed profile levels, any HEVC string is accepted.
            supported = true;
        }

        return supported;
    }

    private boolean isVpxLevelSupported(String codec,
            MediaCodecInfo.CodecCapabilities codecCapabilities)
    {
        // VP9
        // Codec:          <vp09|VP09>[.<Profile>[.<BitDepth>[...]]]
        // PP = profile; DD = bit depth
        // Only the profile field is checked here.
        //
        // VP8
        // Codec:          <vp08|VP08>
        boolean supported = true;

        String[] splittedCodecStr = codec.split("\\.");

        // vp09.02.10 takes its profile from 02, while vp8 has no dot and defaults to VP9Profile0.
        int profile = splittedCodecStr.length > 1
                ? CodecUtils.parseVpxProfile(splittedCodecStr[1])
                : MediaCodecInfo.CodecProfileLevel.VP9Profile0;

        // With listed entries, one whose profile constant is at least the requested one is enough
        // and the level is not checked; with no list, only profile 0 passes.
        if (codecCapabilities != null && codecCapabilities.profileLevels.length > 0) {
            supported = false;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapabilities.profileLevels) {
                if (profileLevel.profile >= profile) {
                    supported = true;
                    break;
                }
            }
        } else {
            supported = profile == MediaCodecInfo.CodecProfileLevel.VP9Profile0;
        }

        return supported;
    }
}
