/*
 * Stores the white list and a last-kill time in two SharedPreferences files named after this
 * class, one with a ".WhiteList" suffix. A package is on the list exactly when its name is a key
 * in that file, and the stored value only repeats the name. Writes use apply(), which updates the
 * in-memory copy at once and saves to disk in the background.
 */
package com.ralrobex.master.all.taskkiller;

import android.content.Context;
import android.content.SharedPreferences;

public class WhiteListPrefs {

    public static void addToWhiteList(Context context, String packageName) {
        if (packageName == null) {
            return;
        }
        SharedPreferences.Editor editor = getWhiteListPrefs(context).edit();
        editor.putString(packageName, packageName);
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(WhiteListPrefs.class.getName(), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getWhiteListPrefs(Context context) {
        return context.getSharedPreferences(WhiteListPrefs.class.getName() + ".WhiteList", Context.MODE_PRIVATE);
    }

    public static boolean isInWhiteList(Context context, String packageName) {
        // Null or empty names count as absent without reading the preferences.
        return packageName != null && packageName.length() != 0 && getWhiteListPrefs(context).contains(packageName);
    }

    public static long getLastKillTime(Context context) {
        // Returns 0 when no time has been stored.
        return getPrefs(context).getLong("last_kill_time", 0);
    }

    public static void removeFromWhiteList(Context context, String packageName) {
        SharedPreferences.Editor editor = getWhiteListPrefs(context).edit();
        editor.remove(packageName);
        editor.apply();
    }


    public static void setLastKillTime(Context context, long time) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("last_kill_time", time);
        editor.apply();
    }
}
