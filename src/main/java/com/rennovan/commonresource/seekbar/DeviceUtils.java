/*
 * Static helpers for the seek bar package: dp and sp conversions to pixels using the system
 * display metrics, and a MIUI check. The check looks for a key in the system build.prop, which is
 * loaded lazily under a lock and cached for later calls.
 */
package com.rennovan.commonresource.seekbar;

import android.content.res.Resources;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class DeviceUtils {
    private static final File buildPropFile;
    private static final Object lock;
    /**
     * Null until the first loadBuildProps call, then kept even if the read failed, so a failed
     * read is never retried.
     */
    private static Properties buildProps;

    DeviceUtils() {
    }

    /**
     * Uses the system display metrics, not any context's metrics.
     */
    static int dpToPx(int dp) {
        // The cast truncates, so 3 dp at density 1.5 gives 4 rather than 4.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    // Reads the system build.prop once and caches it
    private static Properties loadBuildProps() {
        synchronized (lock) {
            if (buildProps == null) {
                buildProps = new Properties();
                FileInputStream input = null;

                try {
                    input = new FileInputStream(buildPropFile);
                    buildProps.load(input);
                } catch (IOException e) {
                    // Read errors are only printed; the cache keeps whatever was loaded before the
                    // failure.
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            return buildProps;
        }
    }

    static boolean isMiui() {
        // Looks up only the key's presence in the cached properties, not its value.
        return loadBuildProps().containsKey("ro.miui.ui.version.name");
    }

    static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    static {
        buildPropFile = new File(Environment.getRootDirectory(), "build.prop");
        lock = new Object();
    }
}
