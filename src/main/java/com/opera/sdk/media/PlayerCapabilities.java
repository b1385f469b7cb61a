/*
 * Decides whether media can be played: a container MIME type must appear in a fixed lowercase
 * list, and each codec string must map to a MIME type that some decoder on the device reports.
 * H.264 codec strings also have their profile and level parsed from hex digits and checked against
 * the decoder's reported profile/level pairs, with a fixed ceiling when none are reported. URL
 * checks accept everything. Two static helpers translate codec prefixes and certain MIME types
 * into Android MediaFormat types.
 */
package com.opera.sdk.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.Arrays;
import java.util.List;

public class PlayerCapabilities {

    private static final String TAG = "media:PlayerCapabilities";

    /**
     * Compared by exact string equality after lowercasing, so entries must be lowercase and carry
     * no parameters.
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
            "audio/x-wav"
    };

    /**
     * The type is checked first and the codecs only afterwards, stopping at the first unsupported
     * codec; an empty codecs array leaves the answer to the type alone, and null or empty entries
     * count as supported.
     */
    protected boolean canPlayType(String type, String[] codecs, String drmIdentifier) {
        Log.d(TAG, "canPlayType(), type=" + type + " drmID=" + drmIdentifier);
        for (String codec: codecs) {
            Log.v(TAG, "canPlayType(), codec=" + codec);
        }
        if (!isTypeSupported(type)) {
            Log.i(TAG, "canPlayType(), type is NOT supported");
            return false;
        }
        for (String codec: codecs) {
            if (!isCodecSupported(codec)) {
                Log.i(TAG, "canPlayType(), codec (" + codec + ") is NOT supported");
                return false;
            }
        }
        Log.i(TAG, "canPlayType(), returning true");
        return true;
    }

    /**
     * Accepts every URL and only logs it.
     */
    protected boolean canPlayUrl(String url) {
        Log.d(TAG, "canPlayUrl(), url=" + url);
        return true;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    protected String[] getSupportedMimetypes() {
        return SUPPORTED_TYPES;
    }

    /**
     * A null or empty type counts as supported. Matching is exact after lowercasing, so
     * 'VIDEO/MP4' passes but 'video/mp4; codecs=avc1' does not.
     */
    protected boolean isTypeSupported(String type) {
        if (type == null || type.equals("")) {
            Log.v(TAG, "isTypeSupported(), type=" + type + ": true");
            return true;
        }
        boolean supported = false;
        String normalizedType = type.toLowerCase();
        List<String> supportedTypes = Arrays.asList(SUPPORTED_TYPES);
        if (supportedTypes.contains(normalizedType))
            supported = true;
        Log.v(TAG, "isTypeSupported(), type=" + type + ": " + supported);
        return supported;
    }

    /* @return whether the codec is supported */
    protected boolean isCodecSupported(String codec) {
        if (codec == null || codec.equals("")) {
            Log.v(TAG, "isCodecSupported(), codec=" + codec + ": true");
            return true;
        }
        boolean supported = false;
        String normalizedCodec = codec.toLowerCase();
        // Keeps the leading run of lowercase letters and digits, so 'avc1.4d002a' becomes 'avc1'
        // and 'mp4a.40.2' becomes 'mp4a'; the dot ends the run.
        String patternStr = "^([a-z0-9]+)(.*)";
        String codecType = normalizedCodec.replaceAll(patternStr, "$1");
        String mimeType = codecTypeToAndroidMimeType(codecType);
        // Scans every codec on the device, skipping encoders. The inner break ends the scan of one
        // decoder at its first matching type; the outer loop moves on to the next decoder unless
        // that match set supported, so an H.264 decoder that fails the profile/level check does
        // not end the search.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type: types) {
                if (type.toLowerCase().equals(mimeType)) {
                    if (!type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        supported = true;
                    } else {
                        // For H.264 the full codec string is used: with 'avc1.4d002a' the profile
                        // comes from indices 5-6 and the level from 9-10, and a decoder qualifies
                        // only if one of its entries meets both.
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                        normalizedCodec = codec.toLowerCase();
                        int normalizedProfile = decodeAVCProfile(normalizedCodec);
                        int normalizedLevel = decodeAVCLevel(normalizedCodec);
                        supported = isAVCProfileLevelSupported(
                                capabilities, normalizedProfile, normalizedLevel);
                    }
                    break;
                }
            }
            if (supported) {
                break;
            }
        }
        Log.v(TAG, "isCodecSupported(), codec=" + codec + ": " + supported);
        return supported;
    }

    /**
     * Maps the prefix produced by isCodecSupported to a MediaFormat MIME type; avc1 and avc3 both
     * map to H.264, and any prefix not listed returns an empty string.
     */
    static String codecTypeToAndroidMimeType(String codecType) {
        String mimeType = "";
        if ("avc1".equals(codecType) || "avc3".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if ("mp4a".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        } else if ("vp8".equals(codecType) || "vp8.0".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_VP8;
        } else if ("vp9".equals(codecType) || "vp9.0".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_VP9;
        } else if ("vorbis".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_AUDIO_VORBIS;
        } else if ("mp3".equals(codecType)) {
            mimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
        }
        return mimeType;
    }

    /**
     * Recognises only the two listed MIME types, ignoring case, and returns null for anything
     * else; the argument must be non-null because equalsIgnoreCase is called on it.
     */
    static String mimeTypeToAndroidCodecType(String mimeType) {
        String codecType = null;
        if (mimeType.equalsIgnoreCase("audio/x-aac+adts")) {
            codecType = MediaFormat.MIMETYPE_AUDIO_AAC;
        } else if (mimeType.equalsIgnoreCase("video/x-h264+annex_b")) {
            codecType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        return codecType;
    }

    /**
     * A decoder entry qualifies when both its profile and level constants are at least the
     * requested ones, so a numerically higher constant is treated as covering lower ones. An
     * unknown profile or level decodes to Integer.MAX_VALUE, which no entry reaches and which also
     * fails the fallback. The fallback applies when capabilities are null or list no entries, and
     * accepts at most AVCProfileHigh and AVCLevel4.
     */
    protected boolean isAVCProfileLevelSupported(MediaCodecInfo.CodecCapabilities capabilities, int normalizedProfile, int normalizedLevel) {
        if (capabilities != null && capabilities.profileLevels.length > 0) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (profileLevel.profile >= normalizedProfile && profileLevel.level >= normalizedLevel) {
                    return true;
                }
            }
            return false;
        }
        // fallback check if no profile/level info present
        return (normalizedProfile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                && normalizedLevel <= MediaCodecInfo.CodecProfileLevel.AVCLevel4);
    }

    /**
     * For 'avc1.4d002a', substring(5, 7) is '4d', which parses as 77 and maps to AVCProfileMain.
     * Strings shorter than 7 characters, or values not listed, leave Integer.MAX_VALUE. Non-hex
     * characters in that position make Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    private static int decodeAVCProfile(String codec) {
        int profile = Integer.MAX_VALUE;
        if (codec != null && codec.length() >= 7) {
            String hexValue;
            // cut profile from 'avc1.4d002a' type string
            hexValue = codec.substring(5, 7);
            int nv = Integer.parseInt(hexValue, 16);
            // profile is represented as single bit
            switch (nv) {
                case 66: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; break;
                case 77: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain; break;
                case 88: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileExtended; break;
                case 100: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; break;
                case 110: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10; break;
                case 122: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422; break;
                case 244: profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444; break;
            }
        }
        return profile;
    }

    /**
     * For 'avc1.4d002a', substring(9, 11) is '2a', which parses as 42 and maps to AVCLevel42;
     * likewise '1e' parses as 30 and maps to AVCLevel3. The two characters before the level are
     * skipped. Strings shorter than 11 characters, or values not listed, leave Integer.MAX_VALUE,
     * and non-hex digits make parseInt throw.
     */
    private static int decodeAVCLevel(String codec) {
        int level = Integer.MAX_VALUE;
        if (codec != null && codec.length() >= 11) {
            String hexValue;
            // cut level from 'avc1.4d002a' type string
            hexValue = codec.substring(9, 11);
            // level is represented as single bit
            int nv = Integer.parseInt(hexValue, 16);
            switch (nv) {
                case 8:
                case 10:
                case 79: level = MediaCodecInfo.CodecProfileLevel.AVCLevel1; break;
                case 11: level = MediaCodecInfo.CodecProfileLevel.AVCLevel11; break;
                case 12: level = MediaCodecInfo.CodecProfileLevel.AVCLevel12; break;
                case 13: level = MediaCodecInfo.CodecProfileLevel.AVCLevel13; break;
                case 20: level = MediaCodecInfo.CodecProfileLevel.AVCLevel2; break;
                case 21: level = MediaCodecInfo.CodecProfileLevel.AVCLevel21; break;
                case 22: level = MediaCodecInfo.CodecProfileLevel.AVCLevel22; break;
                case 30: level = MediaCodecInfo.CodecProfileLevel.AVCLevel3; break;
                case 31: level = MediaCodecInfo.CodecProfileLevel.AVCLevel31; break;
                case 32: level = MediaCodecInfo.CodecProfileLevel.AVCLevel32; break;
                case 40: level = MediaCodecInfo.CodecProfileLevel.AVCLevel4; break;
                case 41: level = MediaCodecInfo.CodecProfileLevel.AVCLevel41; break;
                case 42: level = MediaCodecInfo.CodecProfileLevel.AVCLevel42; break;
                case 50: level = MediaCodecInfo.CodecProfileLevel.AVCLevel5; break;
                case 51: level = MediaCodecInfo.CodecProfileLevel.AVCLevel51; break;
            }
        }
        return level;
    }
}
