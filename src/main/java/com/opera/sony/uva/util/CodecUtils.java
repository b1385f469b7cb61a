/*
 * Translates codec descriptions into the names the Android media framework uses, and looks up
 * decoders on the device. Two string mappers turn a short codec type or a container-style MIME
 * type into the MIME string MediaCodec expects. Two integer mappers turn AVC profile and level
 * numbers into MediaCodecInfo.CodecProfileLevel flags. Other helpers read a decoded frame's
 * visible size and kind from a MediaFormat. The decoder lookups either ask MediaCodecList directly
 * or fall back to a linear scan of the codec list, and the class holds no mutable state.
 */
package com.opera.sony.uva.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

public final class CodecUtils {

    /**
     * Maps a short codec type string to an Android MIME type, with aliases sharing one result, for
     * example avc1 and avc3 both giving video/avc. Unrecognised types yield the sentinel
     * unknown/unknown instead of throwing, so callers must check for it. A null argument throws
     * NullPointerException from the String switch.
     */
    public static String codecTypeToAndroidMimeType(final String codecType) {
        String mimeType;
        switch (codecType) {
            case "avc1":
            case "avc3":
                mimeType = "video/avc";  // MediaFormat.MIMETYPE_VIDEO_AVC
                break;

            case "mp4a":
                mimeType = "audio/mp4a-latm";  // MediaFormat.MIMETYPE_AUDIO_AAC
                break;

            case "mp3":
                mimeType = "audio/mpeg";  // MediaFormat.MIMETYPE_AUDIO_MPEG
                break;

            case "vorbis":
                mimeType = "audio/vorbis";  // MediaFormat.MIMETYPE_AUDIO_VORBIS
                break;

            case "vp8":
            case "vp8.0":
                mimeType = "video/x-vnd.on2.vp8";  // MediaFormat.MIMETYPE_VIDEO_VP8
                break;

            case "vp9":
            case "vp9.0":
                mimeType = "video/x-vnd.on2.vp9";  // MediaFormat.MIMETYPE_VIDEO_VP9
                break;

            default:
                mimeType = "unknown/unknown";
        }
        return mimeType;
    }

    /**
     * Normalises a MIME type to the form MediaCodec accepts. Types Android already uses pass
     * through unchanged, and container-specific variants such as audio/x-aac+adts or
     * video/x-h264+annex_b are rewritten to the plain Android type. Unlike
     * codecTypeToAndroidMimeType, anything not listed throws IllegalArgumentException.
     */
    public static String mimeTypeToAndroidMimeType(final String mimeType) {
        String androidMimeType;
        switch (mimeType) {
            case "audio/mpeg":
            case "audio/vorbis":
            case "video/x-vnd.on2.vp8":
            case "video/x-vnd.on2.vp9":
                // No mapping required
                androidMimeType = mimeType;
                break;

            case "audio/x-aac+adts":
                // MediaFormat.MIMETYPE_AUDIO_AAC
                androidMimeType = "audio/mp4a-latm";
                break;

            case "audio/x-ac3":
                // MediaFormat.MIMETYPE_AUDIO_AC3
                androidMimeType = "audio/ac3";
                break;

            case "audio/x-eac3":
                // MediaFormat.MIMETYPE_AUDIO_EAC3
                androidMimeType = "audio/eac3";
                break;

            case "audio/x-opus":
                // MediaFormat.MIMETYPE_AUDIO_OPUS
                androidMimeType = "audio/opus";
                break;

            case "video/x-h264+annex_b":
                // MediaFormat.MIMETYPE_VIDEO_AVC
                androidMimeType = "video/avc";
                break;

            case "video/x-h265+annex_b":
                // MediaFormat.MIMETYPE_VIDEO_HEVC
                androidMimeType = "video/hevc";
                break;

            default:
                throw new IllegalArgumentException("Unsupported mime type: " + mimeType);
        }
        return androidMimeType;
    }

    /**
     * Maps an AVC profile number to the matching CodecProfileLevel flag, for example 100 gives
     * AVCProfileHigh and 66 gives AVCProfileBaseline. Any other number returns Integer.MAX_VALUE,
     * which differs from every listed flag and so marks an unsupported profile.
     */
    public static int avcProfileToAndroidAvcProfile(final int profile) {
        int androidProfile;
        switch (profile) {
            case 66:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; // 0x01
                break;

            case 77:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain; // 0x02
                break;

            case 88:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileExtended; // 0x04
                break;

            case 100:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; // 0x08
                break;

            case 110:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10; // 0x10
                break;

            case 122:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422; // 0x20
                break;

            case 244:
                androidProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444; // 0x40
                break;

            default:
                androidProfile = Integer.MAX_VALUE;
        }
        return androidProfile;
    }

    /**
     * Maps an AVC level number, written as the level times ten, to its CodecProfileLevel flag, so
     * 31 becomes AVCLevel31 and 50 becomes AVCLevel5. The three inputs 8, 10 and 79 all collapse
     * to AVCLevel1. Unknown levels return Integer.MAX_VALUE, as in the profile mapping.
     */
    public static int avcLevelToAndroidAvcLevel(final int level) {
        int androidLevel;
        switch (level) {
            case 8:
            case 10:
            case 79:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1; // 0x01
                break;

            case 11:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel11; // 0x04
                break;

            case 12:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel12; // 0x08
                break;

            case 13:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel13; // 0x10
                break;

            case 20:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel2; // 0x20
                break;

            case 21:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel21; // 0x40
                break;

            case 22:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel22; // 0x80
                break;

            case 30:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel3; // 0x100
                break;

            case 31:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31; // 0x200
                break;

            case 32:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel32; // 0x400
                break;

            case 40:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4; // 0x800
                break;

            case 41:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel41; // 0x1000
                break;

            case 42:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42; // 0x2000
                break;

            case 50:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel5; // 0x4000
                break;

            case 51:
                androidLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel51; // 0x8000
                break;

            default:
                androidLevel = Integer.MAX_VALUE;
        }
        return androidLevel;
    }

    /**
     * Prefers the crop rectangle, whose edges are inclusive, so left 0 and right 1919 give a width
     * of 1920. The crop is used only when both crop keys are present; otherwise the full KEY_WIDTH
     * is returned.
     */
    public static int getWidthFromMediaFormat(final MediaFormat mediaFormat) {
        if (mediaFormat.containsKey(KEY_CROP_LEFT) && mediaFormat.containsKey(KEY_CROP_RIGHT)) {
            return mediaFormat.getInteger(KEY_CROP_RIGHT) - mediaFormat.getInteger(KEY_CROP_LEFT) + 1;
        } else {
            return mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
    }

    /**
     * Follows the same rule as the width: crop edges are inclusive, so top 0 and bottom 1079 give
     * 1080 rows. KEY_HEIGHT is the fallback when either crop key is absent.
     */
    public static int getHeightFromMediaFormat(final MediaFormat mediaFormat) {
        if (mediaFormat.containsKey(KEY_CROP_TOP) && mediaFormat.containsKey(KEY_CROP_BOTTOM)) {
            return mediaFormat.getInteger(KEY_CROP_BOTTOM) - mediaFormat.getInteger(KEY_CROP_TOP) + 1;
        } else {
            return mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    /**
     * Classifies the format by the prefix of its MIME string, so the format must carry KEY_MIME;
     * isAudio below applies the same test with the audio prefix.
     */
    public static boolean isVideo(final MediaFormat mediaFormat) {
        return mediaFormat.getString(MediaFormat.KEY_MIME).startsWith(VIDEO_MIME_TYPE_PREFIX);
    }

    public static boolean isAudio(final MediaFormat mediaFormat) {
        return mediaFormat.getString(MediaFormat.KEY_MIME).startsWith(AUDIO_MIME_TYPE_PREFIX);
    }

    public static String getCodecNameForMediaFormat(final MediaFormat mediaFormat) {
        // From Lollipop on, the platform chooses a decoder that matches the whole format rather
        // than only its MIME type, and findDecoderForFormat returns null when none fits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            return mediaCodecList.findDecoderForFormat(mediaFormat);

        } else {
            // Older releases match on MIME type only, take the first decoder that lists it, and
            // return null when none does.
            final MediaCodecInfo mediaCodecInfo =
                    getCodecInfoForType(mediaFormat.getString(MediaFormat.KEY_MIME));
            return mediaCodecInfo != null ? mediaCodecInfo.getName() : null;
        }
    }

    // Guaranteed to get the first decoder
    public static MediaCodecInfo.CodecCapabilities getCodecCapabilitiesForType(
            final String mimeType) {
        // Returns null when no decoder lists the type, so callers must null-check before reading
        // capabilities.
        final MediaCodecInfo mediaCodecInfo = getCodecInfoForType(mimeType);
        return mediaCodecInfo != null
                ? mediaCodecInfo.getCapabilitiesForType(mimeType)
                : null;
    }

    private static MediaCodecInfo getCodecInfoForType(final String mimeType) {
        // Walks the codec list in index order and returns the first decoder whose supported types
        // match case-insensitively, so list order decides which decoder wins. Encoders are
        // skipped.
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            final MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                final String[] types = mediaCodecInfo.getSupportedTypes();
                for (final String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return mediaCodecInfo;
                    }
                }
            }
        }
        // No decoder advertises this type.
        return null;
    }

    /**
     * Prefixes used by isAudio and isVideo; startsWith matches them case-sensitively, unlike the
     * case-insensitive type comparison in getCodecInfoForType.
     */
    private static final String AUDIO_MIME_TYPE_PREFIX = "audio/";
    private static final String VIDEO_MIME_TYPE_PREFIX = "video/";

    /**
     * MediaFormat keys for the inclusive crop rectangle read by the width and height helpers.
     */
    private static final String KEY_CROP_LEFT = "crop-left";
    private static final String KEY_CROP_RIGHT = "crop-right";
    private static final String KEY_CROP_TOP = "crop-top";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";

    private CodecUtils() {}
}
