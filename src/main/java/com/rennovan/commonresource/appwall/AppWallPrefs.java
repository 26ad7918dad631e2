/*
 * Records when the app wall was last shown, as a long under last_app_wall_shown, in a private
 * preferences file named after this class.
 */
package com.rennovan.commonresource.appwall;

import android.content.Context;
import android.content.SharedPreferences;

public class AppWallPrefs {
    private static SharedPreferences prefs = null;

    static SharedPreferences getPrefs(Context context) {
        // The instance is cached statically from the first Context passed; later calls reuse it
        // whatever Context they supply.
        if (prefs == null) {
            prefs = context.getSharedPreferences(AppWallPrefs.class.getName(), Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static void setLastShown(Context context, long time) {
        // commit writes synchronously on the calling thread; its boolean result is discarded.
        getPrefs(context).edit().putLong("last_app_wall_shown", time).commit();
    }
}
