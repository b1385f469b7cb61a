package com.opera.tv.browser.sony.dia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the browser as the launcher, or a VIEW intent when a URL is given, and prints what
 * happened (see README):
 * mvn -q test -Dtest=RunBrowser [-Durl=http://example.org/] [-Dextra.content-width=1920 ...]
 */
@RunWith(RobolectricTestRunner.class)
public class RunBrowser {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        Intent intent = url != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(Intent.ACTION_MAIN);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
            }
        }
        SonyBrowserUiActivity activity = Launch.start(intent).get();
        Launch.idle();

        String dataDir = activity.getApplicationInfo().dataDir;
        for (String dir : new String[] {"opera_home", "opera_dir"}) {
            System.out.println("app files: " + dir + " " + String.join(", ", new File(dataDir, dir).list()));
        }
        AlertDialog dialog = Launch.fatalDialog();
        if (dialog != null) {
            System.out.println("fatal dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println(activity.getOperaBrowserUiView() != null ? "browser view set up" : "no browser view");
    }
}
