/*
 * Works out which store server and device model string to use, reading them once at construction
 * and falling back to built-in defaults. The server comes from the app's manifest meta-data. The
 * model comes from the ro.opera.tvstore.model system property, read by running getprop, and
 * otherwise from the meta-data. Both values are normalized, and one that fails normalization
 * counts as missing. The getters and URL builders then turn the chosen server into the store page
 * URL and an API URL on port 84.
 */
package com.opera.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Handles TV Store configuration, and provides domain
 * information specific to OperaTvStore.
 */
class OperaTvStoreConfig {

    /**
     * Null means missing or invalid; getServer and getModel then return the defaults.
     */
    private String server = null;
    private String model  = null;

    /**
     * Joins lines with a newline and adds none at the end, so an empty stream gives an empty
     * string; any read error gives null.
     */
    private static String readStream(InputStream stream) {
        String ret = null;

        String nextLine = null;
        String previousLine = null;
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((nextLine = reader.readLine()) != null) {
                if (previousLine != null)
                    sb.append("\n");
                sb.append(nextLine);
                previousLine = nextLine;
            }
            ret = sb.toString();
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {}
            }
        }

        return ret;
    }

    private static String getSystemProperty(String propName) {
        String ret = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            // An empty result is rejected by normalizeModel, so the meta-data model is tried next.
            ret = readStream(p.getInputStream());
            p.destroy();
        }
        catch (IOException e) {}
        return ret;
    }

    private OperaTvStoreConfig(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle reads as an empty one: the server then stays null and the
            // default is used, and the model still comes from the system property.
            Bundle metaData = appInfo.metaData != null ? appInfo.metaData : new Bundle();
            server = normalizeServer(metaData.getString("com.opera.tvstore.server"));

            // The system property takes precedence over the manifest metadata.
            model = normalizeModel(getSystemProperty("ro.opera.tvstore.model"));
            Log.d(TAG, "TvStore model from property: " + model);
            if (model == null) {
                model = normalizeModel(metaData.getString("com.opera.tvstore.model"));
                Log.d(TAG, "TvStore model from metadata: " + model);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // On lookup failure both fields stay null and the defaults apply.
            Log.w(TAG, "Exception reading TV Store metadata: " + e.getClass().getName());
        }
        if (server == null) {
            Log.w(TAG, "Missing or invalid value for com.opera.tvstore.server, "
                       + "falling back to default \"" + getServer() + "\"");
        }
        if (model == null) {
            Log.w(TAG, "Missing or invalid value for com.opera.tvstore.model, "
                       + "falling back to default \"" + getModel() + "\"");
        }
    }

    public static OperaTvStoreConfig create(Context context) {
        return new OperaTvStoreConfig(context);
    }

    private String normalizeServer(String server) {
        if (server != null) {
            String trimmed = server.replaceFirst("^(?:https://)?([^:/]+(?::[0-9]+)?)/?$", "$1");
            if (trimmed.matches("[^:/]+(:[0-9]+)?"))
                return trimmed;
        }
        return null;
    }

    private String normalizeModel(String model) {
        if (model != null) {
            // Both prefixes are optional, Vendor- in any case, so Model/Vendor-Maker-Box1,
            // vendor-Maker-Box1 and Maker-Box1 all become Model/Vendor-Maker-Box1; a value with no
            // dash after its first part, such as Box1, is rejected.
            String trimmed = model.replaceFirst("^Model/", "")
                                  .replaceFirst("(?i)^Vendor-", "");
            if (trimmed.matches("[^-/]+-.+"))
                return "Model/Vendor-" + trimmed;
        }
        return null;
    }

    public String getServer() {
        return (server != null) ? server : DEFAULT_SERVER;
    }

    public String getServerUrl() {
        return "https://" + getServer() + "/";
    }

    public String buildUrl(String path) {
        // Absolute http or https URLs pass through unchanged; anything else is relative to the
        // server, with leading slashes dropped so //x and x both give the server URL followed by
        // x.
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;

        return getServerUrl() + path.replaceFirst("^/+", "");
    }

    public String getModel() {
        return (model != null) ? model : DEFAULT_MODEL;
    }

    public String getApiUrl() {
        return "https://" + getServer().replaceFirst("(:[0-9]+)?$", ":84") + "/api/tvapps";
    }

    public String buildAppsUrl(String path, String query) {
        String apiUrl = getApiUrl() + "/";
        // Slashes are trimmed from both ends of path and one is appended, and a single leading ?
        // is dropped from query: path /apps/ with query ?q=1 gives the API URL followed by
        // /apps/?q=1.
        if (path != null && path.length() > 0)
            apiUrl += path.replaceAll("^/+|/+$", "") + "/";
        if (query != null && query.length() > 0)
            apiUrl += "?" + query.replaceFirst("^\\?", "");
        return apiUrl;
    }

    private static final String TAG = "OperaTvStoreConfig";

    private static final String DEFAULT_SERVER = "store.example";
    private static final String DEFAULT_MODEL  = "Model/Vendor-TestingDevice";
}
