/*
 * Static helpers that turn codec ids and container mime types into the mime types and
 * MediaCodecInfo.CodecProfileLevel constants MediaCodec uses, read picture size and media kind
 * from a MediaFormat, and look up decoders. Each table is a separate switch; the profile and level
 * helpers return Integer.MAX_VALUE for a suffix not in their table. Decoder lookup uses
 * MediaCodecList, through findDecoderForFormat on Lollipop and later and a linear scan of decoders
 * by mime type before that.
 */
package com.opera.sdk.uva.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.Locale;

public final class CodecUtils {

    /**
     * Exact, case-sensitive match, e.g. "avc3" gives "video/avc" and "hvc1" gives "video/hevc". A
     * null id throws NullPointerException from the string switch.
     */
    public static String toMimeType(String codecId) {
        String mimeType;
        switch (codecId) {
            case "avc1":
            case "avc3":
                mimeType = "video/avc";
                break;
            case "hev1":
            case "hvc1":
                mimeType = "video/hevc";
                break;
            case "vp8":
            case "vp8.0":
                mimeType = "video/x-vnd.on2.vp8";
                break;
            case "vp9":
            case "vp9.0":
                mimeType = "video/x-vnd.on2.vp9";
                break;
            case "mp4a":
                mimeType = "audio/mp4a-latm";
                break;
            case "vorbis":
                mimeType = "audio/vorbis";
                break;
            case "mp3":
                mimeType = "audio/mpeg";
                break;
            case "opus":
                mimeType = "audio/opus";
                break;
            default:
                // Unknown ids map to a placeholder instead of throwing, unlike normalizeMimeType.
                mimeType = "unknown/unknown";
                break;
        }
        return mimeType;
    }

    /**
     * Maps container-style names to the names MediaCodec uses, e.g. "audio/x-aac+adts" to
     * "audio/mp4a-latm" and "video/x-h265+annex_b" to "video/hevc". Matching is case-sensitive.
     */
    public static String normalizeMimeType (String mimeType) {
        switch (mimeType) {
            case "video/x-h264+annex_b":
                mimeType = "video/avc";
                break;
            case "video/x-h265+annex_b":
                mimeType = "video/hevc";
                break;
            // Cases that map to themselves act as a whitelist: listed types pass unchanged, while
            // any other type reaches the default and throws.
            case "video/x-vnd.on2.vp8":
                mimeType = "video/x-vnd.on2.vp8";
                break;
            case "video/x-vnd.on2.vp9":
                mimeType = "video/x-vnd.on2.vp9";
                break;
            case "audio/x-aac+adts":
                mimeType = "audio/mp4a-latm";
                break;
            case "audio/vorbis":
                mimeType = "audio/vorbis";
                break;
            case "audio/mpeg":
                mimeType = "audio/mpeg";
                break;
            case "audio/x-opus":
                mimeType = "audio/opus";
                break;
            case "audio/x-ac3":
                mimeType = "audio/ac3";
                break;
            case "audio/x-eac3":
                mimeType = "audio/eac3";
                break;
            case "text/vtt":
                mimeType = "text/vtt";
                break;
            case "application/ttml+xml":
                mimeType = "application/ttml+xml";
                break;
            default:
                throw new IllegalArgumentException("Unsupported mime type: " + mimeType);
        }
        return mimeType;
    }

    /**
     * The suffix is lowercased with Locale.US so the match does not depend on the device locale;
     * "4D" and "4d" both give AVCProfileMain.
     */
    public static int getAvcProfileFlag(String codecSuffix) {
        int result;
        // Integer.MAX_VALUE is returned for any suffix outside this table.
        switch (codecSuffix.toLowerCase(Locale.US)) {
            case "42":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                break;
            case "4d":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                break;
            case "58":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
                break;
            case "64":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                break;
            case "6e":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
                break;
            case "7a":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
                break;
            case "f4":
                result = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
                break;
            default:
                result = Integer.MAX_VALUE;
                break;
        }
        return result;
    }

    /**
     * Lowercased like getAvcProfileFlag; "0a", "08" and "4f" all give AVCLevel1, and any other
     * unlisted suffix gives Integer.MAX_VALUE.
     */
    public static int getAvcLevelFlag(String codecSuffix) {
        int result;
        switch (codecSuffix.toLowerCase(Locale.US)) {
            case "0a":
            case "08":
            case "4f":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
                break;
            case "0b":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
                break;
            case "0c":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
                break;
            case "0d":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
                break;
            case "14":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
                break;
            case "15":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
                break;
            case "16":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
                break;
            case "1e":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
                break;
            case "1f":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
                break;
            case "20":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
                break;
            case "28":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
                break;
            case "29":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
                break;
            case "2a":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
                break;
            case "32":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
                break;
            case "33":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                break;
            case "34":
                result = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                break;
            default:
                result = Integer.MAX_VALUE;
                break;
        }
        return result;
    }

    /**
     * Uppercased with Locale.US, so "b2" becomes "B2" and gives VP9Profile1; "1" and its A, B and
     * C forms give VP9Profile0, and anything else gives Integer.MAX_VALUE.
     */
    public static int getCodecFlagsForProfile(String codecSuffix) {
        int result;
        switch (codecSuffix.toUpperCase(Locale.US)) {
            case "1":
            case "A1":
            case "B1":
            case "C1":
                result = MediaCodecInfo.CodecProfileLevel.VP9Profile0;
                break;
            case "2":
            case "A2":
            case "B2":
            case "C2":
                result = MediaCodecInfo.CodecProfileLevel.VP9Profile1;
                break;
            default:
                result = Integer.MAX_VALUE;
                break;
        }
        return result;
    }

    /**
     * Uppercased first; an "L" suffix selects a main-tier constant and the matching "H" suffix the
     * high-tier one, e.g. "h93" becomes "H93" and gives HEVCHighTierLevel31.
     */
    public static int getHevcLevelFlag(String codecSuffix) {
        int result;
        switch (codecSuffix.toUpperCase(Locale.US)) {
            case "L30":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1;
                break;
            case "H30":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1;
                break;
            case "L60":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2;
                break;
            case "H60":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2;
                break;
            case "L63":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21;
                break;
            case "H63":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21;
                break;
            case "L90":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3;
                break;
            case "H90":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3;
                break;
            case "L93":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31;
                break;
            case "H93":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31;
                break;
            case "L120":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4;
                break;
            case "H120":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4;
                break;
            case "L123":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
                break;
            case "H123":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41;
                break;
            case "L150":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5;
                break;
            case "H150":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5;
                break;
            case "L153":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
                break;
            case "H153":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51;
                break;
            case "L156":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52;
                break;
            case "H156":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52;
                break;
            case "L180":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6;
                break;
            case "H180":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6;
                break;
            case "L183":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61;
                break;
            case "H183":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61;
                break;
            case "L186":
                result = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62;
                break;
            case "H186":
                result = MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62;
                break;
            default:
                result = Integer.MAX_VALUE;
                break;
        }
        return result;
    }

    /**
     * Only the exact string "0" maps, to AACObjectMain; no case folding is done and every other
     * suffix gives Integer.MAX_VALUE.
     */
    public static int getDefaultFlag(String codecSuffix) {
        int result;
        switch (codecSuffix) {
            case "0":
                result = MediaCodecInfo.CodecProfileLevel.AACObjectMain;
                break;
            default:
                result = Integer.MAX_VALUE;
                break;
        }
        return result;
    }

    /**
     * Crop keys win when both are present, e.g. crop-left 0 and crop-right 1919 give 1920;
     * otherwise the plain "width" key is used.
     */
    public static int getWidth(MediaFormat format) {
        if (format.containsKey("crop-right") && format.containsKey("crop-left")) {
            /* Values of crop-left and crop-right are "inclusive". */
            return format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
        }
        return format.getInteger("width");
    }

    /**
     * Same rule as getWidth on the vertical crop keys, e.g. crop-top 0 and crop-bottom 1079 give
     * 1080.
     */
    public static int getHeight(MediaFormat format) {
        if (format.containsKey("crop-bottom") && format.containsKey("crop-top")) {
            /* Values of crop-top and crop-bottom are "inclusive". */
            return format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        }
        return format.getInteger("height");
    }

    public static boolean isVideo(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
    }

    public static boolean isAudio(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
    }

    /**
     * TTML is listed separately because its mime type does not start with "text/".
     */
    public static boolean isText(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("text/")
                || format.getString(MediaFormat.KEY_MIME).equals("application/ttml+xml");
    }

    /**
     * Returns null when no decoder matches.
     */
    public static String findDecoderName(MediaFormat format) {
        String codecName;
        // From Lollipop on, the full codec list is asked to match the whole format; before that
        // only the mime type is compared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecName = codecList.findDecoderForFormat(format);
        } else {
            MediaCodecInfo codecInfo = findCodecInfo(format.getString(MediaFormat.KEY_MIME));
            codecName = (codecInfo != null) ? codecInfo.getName() : null;
        }
        return codecName;
    }

    /**
     * Uses the mime-type scan on every API level and returns the capabilities of the first
     * matching decoder, or null when none lists the type.
     */
    public static MediaCodecInfo.CodecCapabilities getCapabilities(String mimeType) {
        MediaCodecInfo codecInfo = findCodecInfo(mimeType);
        return (codecInfo != null) ? codecInfo.getCapabilitiesForType(mimeType) : null;
    }

    /**
     * Walks codecs in MediaCodecList order, skips encoders and compares types ignoring case; the
     * first match wins.
     */
    private static MediaCodecInfo findCodecInfo(String mimeType) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private CodecUtils() {
        /* Intentionally empty. */
    }

}
