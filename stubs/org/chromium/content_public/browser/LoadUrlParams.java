// Stand-in for the browser engine's Java part (see README): what to load.
package org.chromium.content_public.browser;

import java.util.Map;

public class LoadUrlParams {
    private final String mUrl;
    private Map<String, String> mExtraHeaders;

    public LoadUrlParams(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The option is ignored and cannot be read back, unlike Chromium's LoadUrlParams, which stores
     * it for the load.
     */
    public void setOverrideUserAgent(int option) {
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        mExtraHeaders = extraHeaders;
    }

    public Map<String, String> getExtraHeaders() {
        return mExtraHeaders;
    }
}
