// Stand-in for the browser engine's Java part (see README): the engine's command line.
package org.chromium.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;

    private final List<String> mArgs = new ArrayList<>();

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static void init(String[] args) {
        sInstance = new CommandLine();
        if (args != null) {
            sInstance.appendSwitchesAndArguments(args);
        }
    }

    public static CommandLine getInstance() {
        return sInstance;
    }

    public void appendSwitchesAndArguments(String[] args) {
        // Arguments are kept as plain strings in the order given, with nothing parsed out of them,
        // unlike Chromium's CommandLine, which splits switches into names and values.
        mArgs.addAll(Arrays.asList(args));
        Log.i("engine", "command line: " + mArgs);
    }
}
