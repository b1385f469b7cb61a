/*
 * Browser view client that reacts to engine events by logging, asking the user, or starting a
 * download. Failed network loads become system downloads, with the file name worked out by
 * getFileName. HTTP authentication and SSL errors open a PromptDialog, and its confirm or cancel
 * is passed straight to the engine's handler. Client certificate requests go to the Android
 * KeyChain-based handler when the system credential activities resolve. Otherwise they go to a
 * per-server handler kept in a static map that every instance of this class shares.
 */
package com.opera.tv.browser.sony.dia;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.security.KeyChain;
import android.text.InputType;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.opera.sdk.DefaultViewClient;
import com.opera.sdk.OperaHttpAuthHandler;
import com.opera.sdk.OperaSslErrorHandler;
import com.opera.sdk.OperaViewBase;
import com.opera.sdk.SslClientCertificateCallback;
import com.opera.sdk.util.DefaultAndroidSslClientCertificateHandler;
import com.opera.tv.browser.sony.dia.ui.AlertDialog;
import com.opera.tv.browser.sony.dia.ui.PromptDialog;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleViewClient extends DefaultViewClient {
    private static final String TAG = "SimpleViewClient";
    /**
     * Keyed by "host:port", so each server gets one handler. That handler is reused for every
     * later request to the same server, from any client instance, for the life of the process, and
     * entries are never removed.
     */
    private static Map<String, SimpleSslClientCertificateHandler> sSimpleSslClientCertificateHandlerMap = new HashMap<String, SimpleSslClientCertificateHandler>();

    @Override
    public void onPageStarted(final OperaViewBase operaView, final String url) {
        Log.d(TAG, "onPageStarted(): url=" + url);
    }

    @Override
    public void onPageFinished(final OperaViewBase operaView, final String url) {
        Log.d(TAG, "onPageFinished(): url=" + url);
    }

    // A failed page load is handed over to the system download manager, which takes only HTTP
    // and HTTPS URLs.
    @Override
    public void onReceivedError(final OperaViewBase view, final int errorCode, final String description, final String failingUrl) {
        Log.d(TAG, "onReceivedError(): errorCode=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);
        if (URLUtil.isNetworkUrl(failingUrl)) {
            downloadFile(failingUrl, view);
        }
    }

    /**
     * Queues the URL with the system DownloadManager into the public Downloads directory and shows
     * a toast. The view's context is cast to Activity, so the view must be hosted by an Activity.
     */
    private void downloadFile(final String url, final OperaViewBase contextContainer) {
        final Activity context = (Activity) contextContainer.getContext();
        Log.d(getClass().getName(), "trying to run external download manager on " + url);

        final Uri uri = Uri.parse(url);
        final DownloadManager.Request request = new DownloadManager.Request(uri);

        final String dir = Environment.DIRECTORY_DOWNLOADS;
        final String filename = getFileName(uri, contextContainer);
        request.setDestinationInExternalPublicDir(dir, filename);

        // The finished file is offered to the media scanner, and the download notification stays
        // visible after it completes.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        Toast.makeText(
                context,
                "Starting download: " + filename,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceivedHttpAuthRequest(final OperaViewBase operaView, final OperaHttpAuthHandler handler, final String host, final String realm) {
        Log.d(TAG, "onReceivedHttpAuthRequest(): host=" + host + ", realm=" + realm);

        // Two input fields: index 0 is the user name and index 1 the password, matching the order
        // passed to proceed.
        PromptDialog promptDialog = new PromptDialog(operaView.getContext(), 2) {
            @Override
            public void onConfirm(String[] input) {
                handler.proceed(input[0], input[1]);
            }

            @Override
            public void onCancel() {
                handler.cancel();
            }
        };

        // The localized template holds ${HOST} and ${REALM} placeholders, which are filled in by
        // plain text replacement.
        String message = operaView.getContext().getString(R.string.label_authentication);
        message = message.replace("${HOST}", host);
        message = message.replace("${REALM}", realm);
        promptDialog.setMessage(message);
        promptDialog.setInputHint(0, R.string.label_username);
        promptDialog.setInputHint(1, R.string.label_password);
        promptDialog.setInputType(1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        promptDialog.show();
    }

    private String getFileName(final Uri uri, final OperaViewBase contextContainer) {
        final Activity context = (Activity) contextContainer.getContext();
        String result = null;
        if (uri.getScheme().equals("content")) {
            final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            final int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
            // A URL with no file name in its path, such as a site's root, gets the system's guess.
            if (result.isEmpty()) {
                result = URLUtil.guessFileName(uri.toString(), null, null);
            }
        }
        return result;
    }

    @Override
    public void onReceivedSslError(final OperaViewBase operaView, final OperaSslErrorHandler handler, final SslError error) {
        Log.d(TAG, "onReceivedSslError(): error=" + error);

        // Zero input fields: the dialog only asks whether to continue despite the error, so
        // confirming calls proceed and cancelling cancels.
        PromptDialog promptDialog = new PromptDialog(operaView.getContext(), 0) {
            @Override
            public void onConfirm(String[] input) {
                handler.proceed();
            }

            @Override
            public void onCancel() {
                handler.cancel();
            }
        };

        String message = operaView.getContext().getString(R.string.label_ssl_error);
        message = message.replace("${ERROR}", error.toString());
        promptDialog.setMessage(message);
        promptDialog.show();
    }

    @Override
    public boolean onReceivedSslClientCertificateRequest(final OperaViewBase operaViewBase, final SslClientCertificateCallback callback, final String[] keyTypes, final Principal[] issuers, final String host, final int port) {
        Log.d(TAG, "onReceivedSslClientCertificateRequest: host=" + host + ", port=" + port);

        // All three system credential activities must resolve before the KeyChain-based handler is
        // used, and its result becomes the return value.
        if (isSystemWideCredentialStorageAvailable(operaViewBase.getContext())) {
            final DefaultAndroidSslClientCertificateHandler clientCertificateHandler = new DefaultAndroidSslClientCertificateHandler(callback, keyTypes, issuers, host, port);
            return clientCertificateHandler.handle((Activity) operaViewBase.getContext());
        }

        Log.w(TAG, "Android system-wide credential storage is not available, falling back to simple credential storage.");

        // Reached only when system storage is missing, and this path always returns true after
        // handing the request to the per-server handler.
        final String serverKey = host + ":" + port;
        SimpleSslClientCertificateHandler simpleSslClientCertificateHandler = sSimpleSslClientCertificateHandlerMap.get(serverKey);

        if (simpleSslClientCertificateHandler == null) {
            simpleSslClientCertificateHandler = new SimpleSslClientCertificateHandler();
            sSimpleSslClientCertificateHandlerMap.put(serverKey, simpleSslClientCertificateHandler);
        }

        simpleSslClientCertificateHandler.handle(operaViewBase.getContext(), callback, host, port);

        return true;
    }

    @Override
    public void onRendererProcessGone(final OperaViewBase operaView) {
        Log.d(TAG, "onRendererProcessGone()");

        // onClose does nothing; the dialog only tells the user that the renderer process has gone.
        final AlertDialog alertDialog = new AlertDialog(operaView.getContext()) {
            @Override
            public void onClose() {
            }
        };
        alertDialog.setMessage(R.string.label_renderer_process_gone);
        alertDialog.show();
    }

    /**
     * Short-circuits: once one intent fails to resolve, the remaining queries are skipped.
     */
    private static boolean isSystemWideCredentialStorageAvailable(final Context context) {
        boolean isAvailable = true;

        isAvailable = isAvailable && willIntentBeHandled(context, KeyChain.createInstallIntent());
        isAvailable = isAvailable && willIntentBeHandled(context, new Intent("com.android.credentials.CHOOSER"));
        isAvailable = isAvailable && willIntentBeHandled(context, new Intent("com.android.credentials.UNLOCK"));

        return isAvailable;
    }

    /**
     * True when at least one activity can handle the intent; the query uses no flags.
     */
    private static boolean willIntentBeHandled(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
        return infoList.size() > 0;
    }
}
