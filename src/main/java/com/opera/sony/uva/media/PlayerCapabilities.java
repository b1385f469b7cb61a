/*
 * Answers whether the device can play a given container type, codec list and stream configuration,
 * and reports player limits to callers on the backend thread. canPlayType first checks the MIME
 * type against one of two static lists. That list is picked once at class load by probing for the
 * MediaTek player class. canPlayType then runs isConfigurationSupported for each codec, which
 * walks the platform decoder list, matches the codec's MIME type, and narrows the result with
 * video size, frame rate, AVC profile and level checks or audio bitrate and channel checks. A
 * fixed ladder of video sizes gives the largest size a decoder accepts, with 1280x720 as the
 * fallback.
 */
package com.opera.sony.uva.media;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.opera.sony.uva.UvaBackend;
import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.util.Arrays;
import java.util.Locale;

class PlayerCapabilities {
    private static final String TAG = "media_PlayerCapabilities";

    /**
     * Channel cap that isConfigurationSupported applies to audio decoders only below Lollipop,
     * where AudioCapabilities is not available.
     */
    public static final int MAX_SUPPORTED_NUMBER_OF_CHANNELS = 10;

    public static final String DATA_SCHEME = "data:";

    /**
     * Lower-case MIME types accepted when the MediaTek player class is absent; entries must stay
     * lower case because isTypeSupported lower-cases the input and then compares exactly.
     */
    private static final String[] SUPPORTED_TYPES = {
            "application/mp4",
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "video/3gp",
            "video/3gpp",
            "video/3gpp2",
            "video/avi",
            "video/h264",
            "video/mkv",
            "video/mp4",
            "video/webm",
            "video/mpeg",
            "video/mpeg4",
            "video/mp2t",
            "video/x-matroska",
            "audio/3gp",
            "audio/3gpp",
            "audio/3gpp2",
            "audio/amr",
            "audio/amr-wb",
            "audio/aac",
            "audio/aacp",
            "audio/mp4a-latm",
            "audio/flac",
            "audio/mid",
            "audio/midi",
            "audio/mp2",
            "audio/mp3",
            "audio/mp4",
            "audio/mpeg",
            "audio/ogg",
            "audio/wav",
            "audio/wave",
            "audio/webm",
            "audio/vorbis",
            "audio/x-flac",
            "audio/x-matroska",
            "audio/x-midi",
            "audio/x-wav",
    };


    /* Mime types supported when the MTK player is available : */
    private static final String[] SONY_MTK_SUPPORTED_TYPES = {
            "application/dash+xml",
            "application/vnd.apple.mpegurl",
            "application/vnd.ms-sstr+xml",
            "application/vnd.ms-playready.initiator+xml",
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "video/mpeg",
            "video/mp4",
            "audio/mpeg",
            "audio/mp3",
            "audio/mp4",
            "audio/aac",
    };

    /**
     * Computed once when the class loads, it fixes which type list isTypeSupported and
     * getSupportedMimetypes use for the life of the process.
     */
    public static final boolean USE_MTK_PLAYER = checkMtkPlayer();

    /**
     * Probes by reflection for the MediaTek player class; a missing class is logged and yields
     * false instead of failing class initialization.
     */
    private static boolean checkMtkPlayer() {
        Log.d(TAG, "checkMTKPlayer");

        boolean mtkPlayerIsDefined = false;
        try {
            Class.forName("com.mediatek.MtkMediaPlayer");
            Log.d(TAG, "com.mediatek.MtkMediaPlayer found - enable MTK player extensions !");
            mtkPlayerIsDefined = true;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "com.mediatek.MtkMediaPlayer NOT defined" + " - disabling MTK player extensions !");
        }
        return mtkPlayerIsDefined;
    }


    /**
     * Ordered largest first, so getMaxSupportedVideoSize can stop at the first size a decoder
     * accepts, and that size is the largest listed one.
     */
    private static final Point[] MAX_SUPPORTED_VIDEO_SIZES = new Point[]{
            new Point(7680, 4320),  // 8K
            new Point(3840, 2160),  // 4K UHD
            new Point(2560, 1440),  // 2K QHD
            new Point(1920, 1080),  // 2K FullHD
            new Point(1600, 900),
            new Point(1280, 720),   // 720p HD
    };
    /**
     * The smallest ladder entry, 1280x720, used whenever no decoder capability information settles
     * the answer.
     */
    private static final Point FALLBACK_MAX_SUPPORTED_VIDEO_SIZE =
            MAX_SUPPORTED_VIDEO_SIZES[MAX_SUPPORTED_VIDEO_SIZES.length - 1];

    /**
     * Throws IllegalArgumentException for a non-video format. Otherwise it returns the largest
     * ladder size accepted by the decoder for the format's MIME type, or a fresh copy of the
     * 1280x720 fallback when no capabilities are found.
     */
    public static Point getMaxSupportedVideoSizeForMediaFormat(MediaFormat format) {
        if (!CodecUtils.isVideo(format))
            throw new IllegalArgumentException("Invalid media format: " + format);

        final CodecCapabilities caps = CodecUtils.getCodecCapabilitiesForType(
                format.getString(MediaFormat.KEY_MIME));
        return caps != null
                ? getMaxSupportedVideoSize(caps)
                : new Point(FALLBACK_MAX_SUPPORTED_VIDEO_SIZE);
    }

    /**
     * Below Lollipop, or when the codec has no video capabilities or rejects every ladder size,
     * the fallback stays. A decoder that accepts 3840x2160 but not 7680x4320 yields 3840x2160.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Point getMaxSupportedVideoSize(final CodecCapabilities caps) {
        Point maxSupportedVideoSize = FALLBACK_MAX_SUPPORTED_VIDEO_SIZE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final VideoCapabilities videoCaps = caps.getVideoCapabilities();
            if (videoCaps != null) {
                for (Point size : MAX_SUPPORTED_VIDEO_SIZES) {
                    if (videoCaps.isSizeSupported(size.x, size.y)) {
                        maxSupportedVideoSize = size;
                        break;
                    }
                }
            }
        }

        // Returns a new Point so that a caller changing it cannot alter the shared static ladder
        // entry.
        return new Point(maxSupportedVideoSize);
    }

    private final UvaBackend.Config mConfig;

    /**
     * Must be constructed on the backend thread; the config supplies the player count limits
     * returned below.
     */
    private PlayerCapabilities(UvaBackend.Config config) {
        ThreadUtils.throwIfNotOnBackendThread();
        mConfig = config;
    }

    /**
     * A negative width, height, bitrate, channel count or frame rate means unknown and skips the
     * matching check in isConfigurationSupported. The type must pass first, and then every codec
     * must pass, so one unsupported codec rejects the whole set; an empty codec array means only
     * the type is checked.
     */
    private boolean canPlayType(
            String type,
            String[] codecs,
            String drmID,
            int width,
            int height,
            int bitrate,
            int channels,
            int framerate,
            String eotf) {
        Log.i(TAG, "canPlayType(), type=" + type + ", codecs=" + Arrays.toString(codecs) + ", " +
                "drmID=" + drmID + ", width=" + width + ", height=" + height + ", bitrate=" + bitrate +
                ", channels=" + channels + ", framerate=" + framerate + ", eotf=" + eotf);

        ThreadUtils.throwIfNotOnBackendThread();

        if (!isTypeSupported(type)) {
            Log.i(TAG, "canPlayType(), type is NOT supported");
            return false;
        }

        for (final String codec : codecs) {
            if (!isConfigurationSupported(
                    codec, width, height, bitrate, channels, framerate, eotf)) {
                Log.i(TAG, "canPlayType(), codec (" + codec + ") is NOT supported");
                return false;
            }
        }

        Log.i(TAG, "canPlayType(), returning true");
        return true;
    }

    /**
     * Accepts any URL except one that starts with the data: prefix.
     */
    private boolean canPlayUrl(String url) {
        Log.d(TAG, "canPlayUrl(), url=" + url);

        ThreadUtils.throwIfNotOnBackendThread();

        boolean supported = true;
        if (url.startsWith(DATA_SCHEME)) {
            Log.e(TAG, "canPlayUrl(" + url + "), URI data scheme is NOT supported");
            supported = false;
        }

        return supported;
    }

    /**
     * Returns the same list that isTypeSupported matches against, chosen by the MediaTek probe.
     */
    private String[] getSupportedMimetypes() {
        ThreadUtils.throwIfNotOnBackendThread();
        return USE_MTK_PLAYER
                ? SONY_MTK_SUPPORTED_TYPES
                : SUPPORTED_TYPES;
    }

    /**
     * Both player limits come straight from the backend config given at construction.
     */
    private int getMaxCountOfInitializedUrlPlayers() {
        ThreadUtils.throwIfNotOnBackendThread();
        return mConfig.maxNumberOfUrlPlayers;
    }

    private int getMaxCountOfInitializedMsePlayers() {
        ThreadUtils.throwIfNotOnBackendThread();
        return mConfig.maxNumberOfMsePlayers;
    }

    /**
     * A null or empty type counts as supported, so canPlayType then relies on the codec checks
     * alone. Otherwise the type is lower-cased with a fixed locale and must equal a list entry, so
     * "Video/MP4" passes but "video/mp4; codecs=avc1" does not.
     */
    protected boolean isTypeSupported(String type) {
        boolean supported = false;
        if (type == null || type.equals("")) {
            supported = true;
        } else {
            String lowercaseTypeStr = type.toLowerCase(Locale.US);
            if (USE_MTK_PLAYER) {
                if (Arrays.asList(SONY_MTK_SUPPORTED_TYPES).contains(lowercaseTypeStr)) {
                    supported = true;
                }
            } else {
                if (Arrays.asList(SUPPORTED_TYPES).contains(lowercaseTypeStr)) {
                    supported = true;
                }
            }
        }

        Log.v(TAG, "isTypeSupported(), type=" + type + ": " + supported);
        return supported;
    }

    /**
     * Any non-empty eotf is rejected outright, and an empty codec is accepted. For any other codec
     * it returns true if some decoder handling the codec's MIME type passes every applicable
     * check: a MIME match resets supported to true, each check ANDs into it, and a failure moves
     * on to the next decoder. If no decoder lists the MIME type, the result is false.
     */
    protected boolean isConfigurationSupported(String codec, int width, int height, int bitrate, int channels, int framerate, String eotf) {
        boolean supported = false;

        if (eotf != null && !eotf.isEmpty()) {
            Log.v(TAG, "isConfigurationSupported(), eotf=" + eotf + ": false");
            return false;
        } else if (codec == null || codec.equals("")) {
            supported = true;
        } else {
            /* Simple parsing of codec type. Format is <group><more>, where <group> matches
             * "[a-z0-9]+". "avc1.65" -> "avc1". */
            String codecType = codec.toLowerCase(Locale.US).replaceAll("^([a-z0-9]+)(.*)", "$1");

            String mimeType = CodecUtils.codecTypeToAndroidMimeType(codecType);
            // Only the first matching type of each decoder is examined, because of the break after
            // its checks.
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) continue;

                String[] supportedTypes = info.getSupportedTypes();

                for(String type : supportedTypes) {
                    if (!type.toLowerCase(Locale.US).equals(mimeType)) {
                        continue;
                    }

                    supported = true;

                    CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    if (type.startsWith("video/")) {
                        /* Check hires support */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            // When both dimensions are negative the size is unknown, so only the
                            // frame rate is tested against the decoder's supported range, for
                            // example 60 against a range of 0 to 120.
                            if (width < 0 && height < 0) {
                                if (framerate >= 0) {
                                    supported &= videoCapabilities.getSupportedFrameRates().contains((Integer)framerate);
                                }
                            } else {
                                supported &= videoCapabilities.isSizeSupported(width, height);
                                if (framerate >= 0) {
                                    supported &= videoCapabilities.areSizeAndRateSupported(width, height, framerate);
                                }
                            }
                        }

                        // Runs at any API level; below Lollipop it compares against the 1280x720
                        // fallback, so a 1920-wide request fails there.
                        Point maxResolution = getMaxSupportedVideoSize(capabilities);
                        if (width >= 0) {
                            supported &= width <= maxResolution.x;
                        }

                        if (height >= 0) {
                            supported &= height <= maxResolution.y;
                        }

                        // Example: "avc1.64001f" gives hex 64 (100) at characters 5 and 6 and hex
                        // 1f (31) at characters 9 and 10; CodecUtils maps each to an Android
                        // constant before the profile-level check.
                        if (type.equals("video/avc")) {
                            codec = codec.toLowerCase(Locale.US);
                            int avcProfile = decodeAVCProfile(codec);
                            int avcLevel = decodeAVCLevel(codec);
                            supported &= isAVCProfileLevelSupported(capabilities, avcProfile, avcLevel);
                        }
                    } else if (type.startsWith("audio/")) {
                        // For example, a bitrate of 128000 must lie inside the decoder's bitrate
                        // range, and 6 channels need a maximum input channel count of at least 6.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
                            if (bitrate >= 0) {
                                supported &= audioCapabilities.getBitrateRange().contains((Integer)bitrate);
                            }

                            if (channels >= 0) {
                                supported &= audioCapabilities.getMaxInputChannelCount() >= channels;
                            }
                        } else if (channels >= 0) {
                            supported &= channels <= MAX_SUPPORTED_NUMBER_OF_CHANNELS;
                        }
                    }
                    break;
                }

                // Stops at the first decoder that passes; a failed decoder leaves supported false
                // until a later match overwrites it.
                if (supported)
                    break;
            }
        }

        Log.v(TAG, "isConfigurationSupported(), codec=" + codec + ", width=" + width + ", " +
                "height=" + height + ", bitrate=" + bitrate + ", channels=" + channels +
                ", framerate=" + framerate + ": " + supported);
        return supported;
    }

    /**
     * Passes if any listed profile-level entry is numerically at least the requested profile and
     * at least the requested level. With null capabilities or an empty list it falls back to fixed
     * limits instead.
     */
    protected boolean isAVCProfileLevelSupported(MediaCodecInfo.CodecCapabilities codecCaps, int profile, int level) {
        if (codecCaps != null && codecCaps.profileLevels.length > 0) {
            MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCaps.profileLevels;
            int count = profileLevels.length;

            for (int i = 0; i < count; ++i) {
                MediaCodecInfo.CodecProfileLevel lvls = profileLevels[i];
                if (lvls.profile >= profile && lvls.level >= level) {
                    return true;
                }
            }

            return false;
        } else {
            return profile <= 8 && level <= 2048;
        }
    }

    /**
     * Reads hex characters 5 and 6 of the lower-cased codec string. A shorter string, or non-hex
     * characters there, give Integer.MAX_VALUE, which always fails the fixed limits in
     * isAVCProfileLevelSupported.
     */
    private static int decodeAVCProfile(String codec) {
        if (codec != null && codec.length() >= 7) {
            int profileNumber;
            try {
                profileNumber = Integer.parseInt(codec.substring(5, 7), 16);
            } catch (NumberFormatException e) {
                return 2147483647;
            }
            return CodecUtils.avcProfileToAndroidAvcProfile(profileNumber);
        } else {
            return 2147483647;
        }
    }

    /**
     * Reads hex characters 9 and 10, so it needs at least 11 characters; "avc1.64001f" gives 0x1f
     * = 31. Shorter or non-hex input gives Integer.MAX_VALUE, as in decodeAVCProfile.
     */
    private static int decodeAVCLevel(String codec) {
        if (codec != null && codec.length() >= 11) {
            int levelNumber;
            try {
                levelNumber = Integer.parseInt(codec.substring(9, 11), 16);
            } catch (NumberFormatException e) {
                return 2147483647;
            }
            return CodecUtils.avcLevelToAndroidAvcLevel(levelNumber);
        } else {
            return 2147483647;
        }
    }

}
