/*
 * Wraps the OperaContentSettings of one OperaContentView and exposes user agent, spatial
 * navigation, default colour and window-close callback settings. Every accessor checks that the
 * wrapped settings are not disposed, and most also assert the main thread.
 * generateUniformUserAgentString builds a user agent from the default one by inserting a component
 * after the " Build/" marker and appending a suffix.
 */
package com.opera.sdk;

import android.os.Build;

import java.text.ParseException;

public final class OperaWebSettings {
    public synchronized String getUserAgentString() {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();
        return contentSettings.getUserAgentOverride();
    }

    public void setCacheMode(int mode) {
        ensureNotDisposed();
        throw new RuntimeException("Not implemented yet");
    }

    public synchronized void setUserAgentString(String ua) {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();
        contentSettings.setUserAgentOverride(ua);
    }

    public String generateUniformUserAgentString(String component, String suffix)
        throws ParseException {
        // Example: with Build.ID "ID1", default agent "X Build/ID1) Y", component "C" and suffix
        // "S", the result is "X Build/ID1; C) Y S".
        final String defaultAgent = contentSettings.getDefaultUserAgent();
        final String startMarker = " Build/" + Build.ID;
        int markerEnd, markerStart;
        StringBuffer agentBuffer = new StringBuffer();

        markerStart = defaultAgent.indexOf(startMarker);

        markerEnd = startMarker.length() + markerStart;

        // Throws only when the marker is missing and a component would have to be inserted; the
        // exception carries the default agent and offset 0.
        if (markerStart == -1 && !component.isEmpty()) {
            throw new ParseException(defaultAgent, 0);
        } else {
            agentBuffer.append(defaultAgent.substring(0,
                    markerEnd));

            if (!component.isEmpty()) {
                agentBuffer.append("; " + component );
            }

            agentBuffer.append(defaultAgent.substring(markerEnd));

            if (!suffix.isEmpty()) {
                agentBuffer.append(" " + suffix);
            }

            return agentBuffer.toString();
        }

    }

    public void setSpatialNavigationEnabled(boolean enabled) {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        contentSettings.setSpatialNavigationEnabled(enabled);
    }

    public boolean getSpatialNavigationEnabled() {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        return contentSettings.getSpatialNavigationEnabled();
    }

    public int getDefaultBackgroundColor() {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        return contentSettings.getDefaultBackgroundColor();
    }

    public void setDefaultBackgroundColor(int color) {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        contentSettings.setDefaultBackgroundColor(color);
    }

    public int getDefaultTextColor() {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        return contentSettings.getDefaultTextColor();
    }

    public void setDefaultTextColor(int color) {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        contentSettings.setDefaultTextColor(color);
    }

    /* Package protected constructor */
    OperaWebSettings(OperaContentView cv) {
        contentSettings = cv.getSettings();
    }

    public boolean getWindowCloseCallbackEnabled() {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        return contentSettings.getWindowCloseCallbackEnabled();
    }

    public void setWindowCloseCallbackEnabled(boolean enabled) {
        OperaAndroidUtil.assertOnMainThread();
        ensureNotDisposed();

        contentSettings.setWindowCloseCallbackEnabled(enabled);
    }

    /**
     * Disposal follows the wrapped settings' own state rather than a local flag.
     */
    private void ensureNotDisposed() {
        if (contentSettings.isDisposed()) {
            throw new IllegalStateException("OperaWebView disposed");
        }
    }

    /* private fields */
    private OperaContentSettings contentSettings;
}
