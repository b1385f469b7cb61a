/*
 * Test helpers that act through Robolectric shadows and hold no state of their own, so each call
 * reads the current shadow state. Dialog helpers take the latest dialog, then read, fill and press
 * it through the text views of its custom layout. search registers the search provider under an
 * authority on each call and flattens the cursor into strings. The rest set network, audio focus
 * and download state on the shadowed system services.
 */
package com.opera.tv.browser.sony.dia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the user and the system do in the tests and the start command: read and answer the
 * dialogs the app shows, ask the search provider as the system's search does, take the network
 * away.
 */
final class Tv {
    private Tv() {}

    /** The dialog shown last. */
    static Dialog dialog() {
        Launch.idle();
        // Null when no dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's title, message and fields (hint=text). */
    static String describe(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
            sb.append(shadowOf((AlertDialog) dialog).getMessage());
        }
        for (TextView text : texts(dialog)) {
            sb.append(sb.length() > 0 ? " | " : "");
            // For example, a dialog with message "Log in" and an EditText hinted "User" holding
            // "bob" gives "Log in | [User=bob]"; an EditText without a hint gives just "[bob]",
            // and a plain TextView adds its text as is.
            sb.append(!(text instanceof EditText) ? text.getText()
                    : "[" + (text.getHint() != null ? text.getHint() + "=" : "") + text.getText() + "]");
        }
        return sb.toString();
    }

    static void type(Dialog dialog, String... values) {
        // Values fill the EditTexts in their layout order; plain TextViews take no value, extra
        // values are dropped, and EditTexts past the last value keep their text.
        int i = 0;
        for (TextView text : texts(dialog)) {
            if (text instanceof EditText && i < values.length) {
                text.setText(values[i++]);
            }
        }
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog's Cancel button, or the back key where it has none. */
    static void cancel(Dialog dialog) {
        Button cancel = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        // A button that is missing or hidden counts as none, so the dialog is cancelled as the
        // back key would cancel it, which runs its cancel listener.
        if (cancel != null && cancel.getVisibility() == View.VISIBLE) {
            cancel.performClick();
        } else {
            dialog.cancel();
        }
    }

    /** The text views of a dialog whose view the app built (PromptDialog). */
    private static List<TextView> texts(Dialog dialog) {
        List<TextView> texts = new ArrayList<>();
        View view = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getView() : null;
        if (view instanceof ViewGroup) {
            // Only direct children of the dialog's view are collected; text views nested in an
            // inner layout are not found, and a dialog with no custom view gives an empty list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof TextView) {
                    texts.add((TextView) ((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return texts;
    }

    static String lastDownload(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(manager).getRequestCount();
        // The last request queued on the shadowed DownloadManager gives its URI; "none" when
        // nothing was queued.
        return count == 0 ? "none" : shadowOf(shadowOf(manager).getRequest(count - 1)).getUri().toString();
    }

    /**
     * Asks the provider of "com.opera.tv.browser.sony.dia." + name as the system's search does,
     * with the query in the selection arguments; a row is its columns joined by " | ".
     */
    static List<String> search(String name, String query) {
        String authority = "com.opera.tv.browser.sony.dia." + name;
        // A provider is registered under the given authority on every call, whatever the name.
        Robolectric.setupContentProvider(OperaBrowserUiSearchProvider.class, authority);
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ?", new String[] {query}, null)) {
            while (cursor.moveToNext()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read with getString, so the icon's int resource id comes
                    // back as decimal text, which the tests compare against.
                    columns.add(cursor.getString(i));
                }
                rows.add(String.join(" | ", columns));
            }
        }
        return rows;
    }

    static void setOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online makes a connected Wi-Fi network the active one; offline sets none, so
        // getActiveNetworkInfo gives null.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The system moves the audio focus that the app asked for last. */
    static void changeAudioFocus(Context context, int focusChange) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener runs at once on the caller's thread.
        shadowOf(manager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = Tv.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
