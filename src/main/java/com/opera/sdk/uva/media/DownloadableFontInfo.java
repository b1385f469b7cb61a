/*
 * Immutable record of a downloadable font's URL, family, MIME type and essential flag. Native code
 * builds instances through the static create factory and reads them through the JNI-annotated
 * getters; toString formats all four fields for logging.
 */
package com.opera.sdk.uva.media;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class DownloadableFontInfo {
    private final String url;

    private final String fontFamily;

    private final String mimeType;

    private final boolean essential;

    /**
     * Static entry point for native callers; it only forwards to the public constructor, which
     * Java code can call directly.
     */
    @CalledByNative
    private static DownloadableFontInfo create(String url, String fontFamily,
            String mimeType, boolean essential) {
        return new DownloadableFontInfo(url, fontFamily, mimeType, essential);
    }

    public DownloadableFontInfo(String url, String fontFamily, String mimeType, boolean essential) {
        this.url = url;
        this.fontFamily = fontFamily;
        this.mimeType = mimeType;
        this.essential = essential;
    }

    @CalledByNative
    public String getUrl() {
        return url;
    }

    @CalledByNative
    public String getFontFamily() {
        return fontFamily;
    }

    @CalledByNative
    public String getMimeType() {
        return mimeType;
    }

    @CalledByNative
    public boolean isEssential() {
        return essential;
    }

    @Override
    public String toString() {
        return "{url=" + url + ", fontFamily=" + fontFamily
                + ", mimeType=" + mimeType + ", essential=" + essential + "}";
    }
}
