// Stand-in for the browser engine's Java part (see README): receives a script's JSON result.
package org.chromium.content_public.browser;

public interface JavaScriptCallback {
    void handleJavaScriptResult(String jsonResult);
}
