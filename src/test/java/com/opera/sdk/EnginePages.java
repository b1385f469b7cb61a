/*
 * Each public method first finds the receiving object by reflection. That is the current tab, read
 * from the view's contentViewManager and then its primaryView, or the tab's webContentsObserver,
 * or a bookmark or history manager resolved from the long handle the view returns. Engine.call and
 * Engine.callStatic then invoke the entry point by name, and Boolean answers are cast from the
 * Object result. Every request that carries a callback id takes the next value of one static
 * counter.
 */
package com.opera.sdk;

import java.lang.reflect.Field;

import org.chromium.content.browser.WebContentsObserver;

/**
 * Plays the engine's part for the page tests and the start command: makes the requests the
 * engine makes of the current tab of a view, through the tab's own @CalledByNative entry points
 * and page observer (as the engine stand-in in stubs/ does), and returns what the tab answers.
 */
public final class EnginePages {
    /**
     * The counter is incremented after each use and never reset by this class, so every request in
     * a run gets a different callback id.
     */
    private static long sNextCallback = 0x9000;

    private EnginePages() {}

    public static void httpAuth(OperaViewBase view, String host, String realm) {
        // The auth handler is built through its static create factory with its own callback id,
        // then handed to the tab together with the host and realm.
        Object handler = Engine.callStatic(OperaHttpAuthHandler.class, "create", sNextCallback++, true);
        Engine.call(tab(view), "onReceivedHttpAuthRequest", handler, host, realm);
    }

    /** Certificate error -202: the certificate is not trusted. */
    public static void sslError(OperaViewBase view, byte[] certificate, String url) {
        Engine.call(tab(view), "allowCertificateError", -202, certificate, url, sNextCallback++);
    }

    public static boolean clientCertificate(OperaViewBase view, String host, int port) {
        // Offers the single key type "RSA" and an empty list of issuers. If the tab answered null,
        // unboxing the cast Boolean would throw a NullPointerException.
        return (Boolean) Engine.call(tab(view), "selectClientCertificate", sNextCallback++,
                new String[] {"RSA"}, new byte[0][], host, port);
    }

    public static boolean alert(OperaViewBase view, String message) {
        // The first argument is always passed as an empty string, and the same holds for confirm
        // and prompt.
        return (Boolean) Engine.call(tab(view), "onJavaScriptAlert", "", message, sNextCallback++);
    }

    public static boolean confirm(OperaViewBase view, String message) {
        return (Boolean) Engine.call(tab(view), "onJavaScriptConfirm", "", message, sNextCallback++);
    }

    public static boolean prompt(OperaViewBase view, String message, String defaultValue) {
        return (Boolean) Engine.call(tab(view), "onJavaScriptPrompt", "", message, defaultValue, sNextCallback++);
    }

    /** Level 0 to 3: tip, log, warning, error. */
    public static boolean console(OperaViewBase view, int level, String message) {
        return (Boolean) Engine.call(tab(view), "onConsoleMessage", level, message, 1, "page.js");
    }

    public static void storageQuota(OperaViewBase view, String origin, long bytes) {
        Engine.call(tab(view), "requestPersistentStorageQuota", origin, bytes, sNextCallback++);
    }

    public static void fullscreen(OperaViewBase view, boolean enter) {
        // Each direction has its own entry point, and neither takes arguments.
        Engine.call(tab(view), enter ? "enterFullscreenMode" : "exitFullscreenMode");
    }

    /** The engine asks whether the host takes the window, then hands over its web contents. */
    public static String newWindow(OperaViewBase view, String url) {
        // The two calls go to the same tab in this order, and both answers are joined into one
        // string that tests compare whole, of the form "shouldCreateWindow <answer>,
        // onCreateWindow <answer>".
        Object tab = tab(view);
        return "shouldCreateWindow " + Engine.call(tab, "shouldCreateWindow", url)
                + ", onCreateWindow " + Engine.call(tab, "onCreateWindow", false, true, sNextCallback++);
    }

    public static String closeWindow(OperaViewBase view) {
        Object tab = tab(view);
        // onNotifyClose is asked first and onClose follows. Only the first call's answer is
        // reported.
        Object answer = Engine.call(tab, "onNotifyClose", true);
        Engine.call(tab, "onClose");
        return "onNotifyClose " + answer;
    }

    public static void requestFocus(OperaViewBase view) {
        Engine.call(tab(view), "onRequestFocus");
    }

    /** Error -105: the host name could not be resolved. */
    public static void loadError(OperaViewBase view, String url) {
        // Goes through the page observer rather than a tab entry point, as a failed load is
        // reported there.
        observer(view).didFailLoad(false, true, -105, "net::ERR_NAME_NOT_RESOLVED", url);
    }

    public static void rendererGone(OperaViewBase view) {
        observer(view).renderProcessGone(false);
    }

    /** The engine asks the URL filter about a request; the answer goes to the engine log. */
    public static void urlRequest(String url) {
        // Sent to the Opera singleton rather than to a view, with its own callback id.
        Engine.call(Opera.getInstance(), "onBeforeUrlRequest", sNextCallback++, url);
    }

    public static boolean addBookmark(OperaBrowserUiView view, String title, String url, int limit) {
        return bookmarks(view).addWebsite(title, url, limit);
    }

    public static boolean bookmarkExists(OperaBrowserUiView view, String url) {
        // Reached by name through Engine.call, while addWebsite, getWebsites and removeWebsite are
        // called directly on the manager.
        return (Boolean) Engine.call(bookmarks(view), "bookmarkExists", url);
    }

    /** Title and URL of each bookmark, or null when there are none. */
    public static String[][] bookmarkList(OperaBrowserUiView view) {
        return bookmarks(view).getWebsites();
    }

    public static void removeBookmark(OperaBrowserUiView view, String title, String url) {
        bookmarks(view).removeWebsite(title, url);
    }

    public static void addHistory(OperaBrowserUiView view, String title, String url) {
        Engine.call(history(view), "addHistoryItem", title, url);
    }

    /** "title url" of each history item, or null when there are none. */
    public static String[] historyList(OperaBrowserUiView view) {
        Object[] items = history(view).getHistoryItems();
        if (items == null) {
            return null;
        }
        String[] list = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            list[i] = field(items[i], items[i].getClass(), "title") + " " + field(items[i], items[i].getClass(), "url");
        }
        return list;
    }

    public static void clearHistory(OperaBrowserUiView view) {
        Engine.call(history(view), "clearHistory");
    }

    /** The engine tells the TV Store view of an event: onAppClosed, onPortalClosed or onUrlBlocked. */
    public static void tvStoreEvent(OperaTvStoreView view, String event, Object... args) {
        // The event name is used as the method name, and args is passed on as the argument array.
        Engine.call(view, event, args);
    }

    private static OperaBookmarkManager bookmarks(OperaBrowserUiView view) {
        // The view returns a long handle, and Engine.get maps it back to the manager object.
        return Engine.get((Long) Engine.call(view, "getNativeBookmarkManager"));
    }

    private static OperaHistoryManager history(OperaBrowserUiView view) {
        return Engine.get((Long) Engine.call(view, "getNativeHistoryManager"));
    }

    private static Object tab(OperaViewBase view) {
        // getDeclaredField only sees fields declared by the named class, so each lookup names the
        // class that declares the field rather than the object's runtime class.
        Object manager = field(view, OperaViewBase.class, "contentViewManager");
        return field(manager, OperaContentViewManager.class, "primaryView");
    }

    private static WebContentsObserver observer(OperaViewBase view) {
        return (WebContentsObserver) field(tab(view), OperaContentView.class, "webContentsObserver");
    }

    private static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, with the cause kept, so the test fails
            // at this point.
            throw new RuntimeException(e);
        }
    }
}
