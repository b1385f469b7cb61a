package com.opera.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.base.CalledByNative;
import org.chromium.base.CommandLine;
import org.chromium.base.JNINamespace;
import org.chromium.base.PathUtils;
import org.chromium.base.ResourceExtractor;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.base.library_loader.ProcessInitException;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.TracingControllerAndroid;

/**
 * Opera initialization facility. It is used to initialize Opera and to
 * provide global SDK configuration.
 */
@JNINamespace("opera::android")
public final class Opera {

    /* Opera initialization status */
    private boolean initializing = false;
    /**
     * Static, while initializing is per instance. Only the single instance from getInstance
     * changes either flag.
     */
    private static boolean initialized = false;

    /**
     * Singleton instance
     */
    private static Opera instance = null;

    /**
     * Stores passed configuration.
     */
    private OperaConfig config;
    /**
     * Holds the application context rather than the caller's context, so a passed Activity is not
     * kept alive by this singleton.
     */
    private Context appContext;

    /**
     * Listeners to be informed about init status. The list is cleared after initialization
     * completes or fails.
     */
    private List<OperaListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Tracing controller registered once initialization completes.
     */
    private TracingControllerAndroid tracingController;

    /**
     * Initialization listener. This listener object will be notified when initialization
     * is complete or an error occurred.
     */
    public interface OperaListener {
        /**
         * Called when Opera is successfully initialized.
         */
        void onInitialized();

        /**
         * Called when an error occurred during Opera initialization.
         * This is a terminal callback. The initialization is aborted after this callback.
         *
         * @param e An exception describing error condition.
         */
        void onError(Exception e);

    }

    /**
     * Initialization configuration needed to initialize internal Opera components.
     */
    public interface OperaConfig {
        /**
         * Path to Opera Home. Must not be null.
         */
        String getOperaHome();

        /**
         * Path to directory that will contain Opera profile data. Must not be null.
         */
        String getOperaDir();

        /**
         * Command line arguments for Opera.
         *
         * They are appended to the command line only if it has not been initialized yet.
         * Specifying wrong or unsupported arguments may lead to unpredictable results.
         *
         * @return Command line arguments for Opera, or null if there are none.
         */
        String[] getCommandLineArgs();

        /**
         * If this method returns <code>true</code> Opera is initialized in a single process mode.
         *
         * @return True if Opera should run in a single process.
         */
        boolean isSingleProcess();
    }

    /**
     * @return Returns the instance of this singleton class.
     */
    public static Opera getInstance() {
        // Lazy creation is guarded by the class lock, so concurrent first calls create only one
        // instance.
        synchronized (Opera.class) {
            if (instance == null) {
                instance = new Opera();
            }
        }
        return instance;
    }

    /**
     * Opera client callback. See #OperaClient for details.
     */
    private OperaClient client;

    /**
     * Sets global Opera client callback used to filter URL requests.
     */
    public void setOperaClient(OperaClient client) {
        OperaAndroidUtil.assertOnMainThread();
        this.client = client;
    }

    /**
     * Enables dynamic url request filtering. If this method is called with false argument
     * all requests will be allowed without further processing.
     *
     * @param enabled If true client callback will be called for all requests.
     */
    public void setDynamicUrlFilterEnabled(boolean enabled) {
        OperaAndroidUtil.assertOnMainThread();
        nativeSetDynamicUrlFilterEnabled(enabled);
    }

    /**
     * Non-public constructor.
     */
    private Opera() {
    }

    /**
     * Adds OperaListener.
     */
    public void addListener(OperaListener listener) {
        OperaAndroidUtil.assertOnMainThread();
        // Listeners may still be added while initialization is running. Once it has finished they
        // would never be called, so adding one then is rejected.
        if (initialized) {
            throw new IllegalStateException("Opera already initialized");
        }
        listeners.add(listener);
    }

    /**
     * Removes OperaListener.
     */
    public void removeListener(OperaListener listener) {
        OperaAndroidUtil.assertOnMainThread();
        listeners.remove(listener);
    }

    /**
     * Returns true once Opera has been initialized.
     */
    public boolean isInitialized() {
        OperaAndroidUtil.assertOnMainThread();
        return initialized;
    }

    public boolean isInitializing() {
        OperaAndroidUtil.assertOnMainThread();
        return initializing;
    }

    /**
     * Convenience method that can be used to fail fast when Opera is not initialized.
     */
    public void throwIfNotInitialized() {
        OperaAndroidUtil.assertOnMainThread();
        if (!initialized) {
            throw new IllegalStateException("Opera not initialized");
        }
    }

    /**
     * Initializes Opera asynchronously. Registered listeners are notified when
     * initialization completes or fails.
     *
     * @param context Any valid Android Context.
     * @param config Configuration data.
     *
     */
    public void initialize(Context context, OperaConfig config) {
        OperaAndroidUtil.assertOnMainThread();
        // Platforms older than Jelly Bean (4.1) fail here, before any state changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new UnsupportedOperationException(
                    "Unsupported platform version (Opera requires at Android 4.1 Jelly Bean)");
        }
        if (initializing) {
            throw new IllegalStateException("Opera is initializing");
        }
        if (initialized) {
            throw new IllegalStateException("Opera already initialized");
        }
        if (context == null) {
            throw new IllegalArgumentException("Illegal argument value: context is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("Illegal argument value: config is null");
        }
        // Configuration checks throw synchronously. Failures after this point are reported through
        // listeners instead.
        if (config.getOperaHome() == null) {
            throw new RuntimeException("Illegal configuration value: getOperaHome() returned null");
        }
        if (config.getOperaDir() == null) {
            throw new RuntimeException("Illegal configuration value: getOperaDir() returned null");
        }

        // getAppContext and resource injection both rely on this field, so it must be set before
        // initNativeLibrary.
        appContext = context.getApplicationContext();

        this.config = config;

        Log.d("Opera", "Starting initialization");

        // Runs before initializing is set. If it throws, the instance stays neither initializing
        // nor initialized, and initialize can be called again.
        setUpCommandLine();


        final boolean singleProcess = config.isSingleProcess();

        // Set before starting so that a second initialize call is rejected while the async startup
        // is pending.
        initializing = true;
        try {
            initNativeLibrary();

            // Initialize browser process and start child processes
            BrowserStartupController.get(appContext).startBrowserProcessesAsync(
                    new BrowserStartupController.StartupCallback() {
                        @Override
                        public void onSuccess(boolean alreadyStarted) {
                            // Called on success whether or not the browser processes were already
                            // started.
                            notifyInitialized();
                        }

                        @Override
                        public void onFailure() {
                            notifyInitializationError(
                                    new RuntimeException("Unable to initialize Opera: Browser process startup failed")
                            );
                        }
                    }, singleProcess
            );
        } catch (Exception x) {
            // Synchronous failures from library loading or startup are not rethrown. They reach
            // listeners through onError, and initializing is reset.
            notifyInitializationError(
                    new RuntimeException("Unable to initialize Opera: " + x.getMessage(), x)
            );
        }
    }

    /* package */ Context getAppContext() {
        return appContext;
    }

    private void notifyInitialized() {
        // The tracing receiver is registered before the flags change, so listeners that run
        // afterwards see tracing in place.
        tracingController = new TracingControllerAndroid(appContext);
        tracingController.registerReceiver(getAppContext());

        // Flags are updated before listeners run, so a listener calling isInitialized sees true.
        // Calling addListener from inside a listener would throw.
        initialized = true;
        initializing = false;
        Log.d("Opera", "Initialization finished");
        // CopyOnWriteArrayList iterates a snapshot, so a listener may call removeListener during
        // this loop without breaking it.
        for (OperaListener listener : listeners) {
            listener.onInitialized();
        }
        // Listeners fire only once. After completion the list is emptied, and addListener refuses
        // new ones.
        listeners.clear();
    }

    /**
     * Leaves initialized false, so initialize may be retried after an error.
     */
    private void notifyInitializationError(Exception e) {
        initializing = false;
        Log.w("Opera", "Initialization exception: " + e);
        for (OperaListener listener : listeners) {
            listener.onError(e);
        }
        listeners.clear();
    }

    private void setUpCommandLine() {
        // User arguments apply only if no one has set up the command line yet. Otherwise
        // getCommandLineArgs is ignored.
        if (!CommandLine.isInitialized()) {
            //use no flags initially
            CommandLine.init(null);

            // append user supplied config.
            if (config.getCommandLineArgs() != null) {
                CommandLine.getInstance().appendSwitchesAndArguments(config.getCommandLineArgs());
            }
        }
    }

    /**
     * Order matters: pak list, data directory suffix and resource ids are all set before the
     * native library loads and nativeInit runs.
     */
    private void initNativeLibrary() throws IllegalAccessException, ProcessInitException {
        // Load engine library and inject resource ids
        ResourceExtractor.setMandatoryPaksToExtract(mandatoryPaks);

        PathUtils.setPrivateDataDirectorySuffix("opera_sdk");

        // Overwrites the ids in the library R classes with the ids actually present in the app
        // package.
        injectResourceIds(appContext, org.chromium.content.R.class);
        injectResourceIds(appContext, org.chromium.ui.R.class);

        LibraryLoader.ensureInitialized();
        nativeInit(this, config.getOperaHome(), config.getOperaDir());
    }

    /**
     * Rewrites every public static int field of each nested R class (R.string, R.layout, and so
     * on) with the host package's id. If a field is final, setInt throws IllegalAccessException,
     * which reaches initialize's catch.
     */
    private static void injectResourceIds(Context context, Class<?> r) throws IllegalAccessException {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        final Class<?>[] resourceTypeClasses = r.getClasses();
        for (Class<?> c : resourceTypeClasses) {
            final String type = c.getSimpleName();
            final Field[] fields = c.getFields();
            for (Field field : fields) {
                // Example of the rename: "Theme_Foo" becomes "Theme.Foo", because resource names
                // use dots where R field names use underscores.
                String name = field.getName();

                // Theme resource names use dots where the R fields use underscores
                if (name.startsWith("Theme_"))
                    name = name.replace("Theme_", "Theme.");

                int identifier = resources.getIdentifier(name, type, packageName);
                // getIdentifier returns 0 when the resource is absent. That aborts initialization,
                // so every library resource must exist in the app.
                if (identifier == 0)
                    throw new RuntimeException("Resource R." + type + "." + name + " does not exist in " + packageName + " package");
                field.setInt(null, identifier);
            }
        }
    }

    private static native void nativeInit(Opera opera, String operaHome, String operaDir);

    private static final String[] mandatoryPaks = {
            "natives_blob.bin",
            "snapshot_blob.bin"
    };

    private static native void nativeSetDynamicUrlFilterEnabled(boolean enabled);

    /**
     * Native method to allow the engine to continue request processing.
     * @param requestId ID that came with OperaClient callback.
     */
    private static native void nativeDynamicUrlFilterAllow(long requestId);

    /**
     * Native method to prevent the engine from further request processing.
     * @param requestId ID that came with OperaClient callback.
     */
    private static native void nativeDynamicUrlFilterDeny(long requestId);

    /**
     * Native method to redirect request processing.
     * @param requestId ID that came with OperaClient callback.
     * @param newUrl A valid URL string the engine should redirect to.
     */
    private static native void nativeDynamicUrlFilterRedirect(long requestId, String newUrl);

    /* Callback for the engine to confirm request modification asynchronously. */
    @CalledByNative
    private void onBeforeUrlRequest(long reqId, String url) {
        // With no client set, every request is denied.
        if (client != null) {
            String clientUrl = client.onBeforeUrlRequest(url);
            // Returning the same URL allows the request, null denies it, and any other string
            // redirects to that string. url must not be null here.
            if (url.equals(clientUrl)) {
                nativeDynamicUrlFilterAllow(reqId);
            } else if (clientUrl == null) {
                nativeDynamicUrlFilterDeny(reqId);
            } else {
                nativeDynamicUrlFilterRedirect(reqId, clientUrl);
            }
        } else {
            nativeDynamicUrlFilterDeny(reqId);
        }
    }

}
