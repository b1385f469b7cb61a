/*
 * Declares an empty class with no fields or methods.
 */
package org.chromium.android_webview.permission;

public class Resource {}
