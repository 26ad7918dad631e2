/*
 * Stores app settings and per-feature timestamps in the default SharedPreferences, and decides
 * from them whether to prompt each cleaning feature, the rate prompt or a notification. Each
 * setter and getter pair shares one key string. A timestamp written by a setter, for example by
 * ToolsAdapter when a tool opens, is what the matching shouldPrompt method reads back. Every
 * access goes through getPrefs. Most shouldPrompt checks share one rule: a zero stored time, a
 * stored time later than now, or an elapsed time beyond that feature's interval yields true.
 */
package com.ralrobex.master.all;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class AppPrefs {
  /**
   * Defaults to 2 when unset. Any stored value outside 0 to 5, such as 7 or -1, also falls back to
   * 2, so callers only see 0..5. shouldShowNotification treats 5 as off and uses the other values
   * to size the junk-clean interval.
   */
  public static int getNotificationOptions(Context ctx) {
    int options = getPrefs(ctx).getInt("notification_options", 2);
    if (options < 0 || options > 5) {
      options = 2;
    }
    return options;
  }

  public static int getPressRateCount(Context ctx) {
    return getPrefs(ctx).getInt("press_rate_count", 0);
  }

  /**
   * Setters use apply(), which updates the in-memory values at once and writes to disk in the
   * background, so a getter called right after sees the new value before the write finishes.
   */
  public static void setBigFilesThreshold(Context ctx, int threshold) {
    getPrefs(ctx).edit().putInt("big_files_threshold", threshold).apply();
  }

  public static void setBlurImagesThreshold(Context ctx, float threshold) {
    getPrefs(ctx).edit().putFloat("blur_images_threshold", threshold).apply();
  }

  public static void setLastAppsAnalyzeTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_apps_analyze_time", time).apply();
  }

  public static void setLastBigFilesCleanTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_big_files_clean_time", time).apply();
  }

  public static void setLastBlurryImagesCleanTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_blurry_images_clean_time", time).apply();
  }

  public static void setLastBoostTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_boost_time", time).apply();
  }

  public static void setLastDuplicatedFilesCleanTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_duplicated_files_clean_time", time).apply();
  }

  public static void setLastEnterMainTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_enter_main_time", time).apply();
  }

  public static void setLastJunkCleanTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_junk_clean_time", time).apply();
  }

  public static void setLastRatePromptTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_rate_prompt_time", time).apply();
  }

  public static void setLastShowNotificationTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_show_notification_time", time).apply();
  }

  public static void setLastSimilarImagesCleanTime(Context ctx, long time) {
    getPrefs(ctx).edit().putLong("last_similar_images_clean_time", time).apply();
  }

  public static void setNeverPromptRate(Context ctx, boolean neverPromptRate) {
    getPrefs(ctx).edit().putBoolean("never_prompt_rate", neverPromptRate).apply();
  }

  public static void setNotificationOptions(Context ctx, int options) {
    getPrefs(ctx).edit().putInt("notification_options", options).apply();
  }

  public static void setPressRateCount(Context ctx, int count) {
    getPrefs(ctx).edit().putInt("press_rate_count", count).apply();
  }

  public static void setSimilarImagesThreshold(Context ctx, float threshold) {
    getPrefs(ctx).edit().putFloat("similar_images_threshold", threshold).apply();
  }

  public static void setTotalMem(Context ctx, long mem) {
    getPrefs(ctx).edit().putLong("total_mem", mem).apply();
  }

  /**
   * The defaults here and in the two threshold getters below (100 for big files, 5 for blur) apply
   * only until the matching setter has stored a value.
   */
  public static float getSimilarImagesThreshold(Context ctx) {
    return getPrefs(ctx).getFloat("similar_images_threshold", 2);
  }

  public static long getTotalMem(Context ctx) {
    return getPrefs(ctx).getLong("total_mem", 0);
  }

  public static int getBigFilesThreshold(Context ctx) {
    return getPrefs(ctx).getInt("big_files_threshold", 100);
  }

  public static float getBlurImagesThreshold(Context ctx) {
    return getPrefs(ctx).getFloat("blur_images_threshold", 5);
  }

  /**
   * True when no boost was ever recorded (0), when the stored time is later than now (as after the
   * device clock is set back), or when more than 5 minutes (300,000 ms) have passed. For example,
   * a boost 4 minutes ago gives false.
   */
  public static boolean shouldPromptBoost(Context ctx) {
    long lastBoostTime = getLastBoostTime(ctx);
    long now = System.currentTimeMillis();
    return lastBoostTime == 0 || now < lastBoostTime || (now - lastBoostTime > 5 * 60 * 1000);
  }

  public static boolean isAlwaysAllowed(Context ctx) {
    return true;
  }

  /**
   * Uses the application context so the returned preferences hold no reference to a short-lived
   * Activity. Every accessor in this class resolves to this same default preferences file.
   */
  public static SharedPreferences getPrefs(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
  }

  /**
   * Builds a new list of 21 fixed strings on every call, so a caller that changes the returned
   * list does not affect later calls.
   */
  public static List<String> getHashes() {
    List<String> hashes = new ArrayList<>();
    hashes.add("B3EEABB8EE11C2BE770B684D95219ECB");
    hashes.add("5262B6EE049B3288C039C8D5F08FA7A4");
    hashes.add("E84F722F29A30C0B0C336D1AF8835AE3");
    hashes.add("31C96E43F3A4B89B60F9F1C49FFB35CA");
    hashes.add("64141E86F6C22F649FA0251266CCFE78");
    hashes.add("84F4FA1DC09AF8D9DA05B49F3BAE05BE");
    hashes.add("27A178BBB7C87435A8E2B0AA0599AF1F");
    hashes.add("0CFA9C5B343A73605ABB7E8B8911B7DB");
    hashes.add("96EB0EA36491929CFFD11E9D1C85C96B");
    hashes.add("34EC8F85A65B8A265FBE4E5959B1AD96");
    hashes.add("E98135C2791511336072FF4E1B043A79");
    hashes.add("E78AC470A5AF1726C5F95951E7C1551A");
    hashes.add("E2F907948D57F7A66E57C8FA202D5F56");
    hashes.add("A97A42466F83B1DDE63C28A89E47E897");
    hashes.add("0CAF25EB2C0DBEBA387E3756D5F2959D");
    hashes.add("A4B067A5A3549985672CB12A3419A5D2");
    hashes.add("CEB49E5C92A071FA83B94CDB377A8625");
    hashes.add("9CA462BA8B324489F78FDBA0694C3267");
    hashes.add("339A3906CA4325B737005D749CEE0F41");
    hashes.add("5854A436BF0655F38C76AF53D9DFDACB");
    hashes.add("916AA8F09DAD7A43C084CAAC1D44FDC5");
    return hashes;
  }

  /**
   * Each last-time getter returns 0 when its key was never written, and the shouldPrompt checks
   * read 0 as "never done".
   */
  public static long getLastAppsAnalyzeTime(Context ctx) {
    return getPrefs(ctx).getLong("last_apps_analyze_time", 0);
  }

  public static long getLastBigFilesCleanTime(Context ctx) {
    return getPrefs(ctx).getLong("last_big_files_clean_time", 0);
  }

  public static long getLastBlurryImagesCleanTime(Context ctx) {
    return getPrefs(ctx).getLong("last_blurry_images_clean_time", 0);
  }

  public static long getLastBoostTime(Context ctx) {
    return getPrefs(ctx).getLong("last_boost_time", 0);
  }

  public static long getLastDuplicatedFilesCleanTime(Context ctx) {
    return getPrefs(ctx).getLong("last_duplicated_files_clean_time", 0);
  }

  public static long getLastEnterMainTime(Context ctx) {
    return getPrefs(ctx).getLong("last_enter_main_time", 0);
  }

  public static long getLastJunkCleanTime(Context ctx) {
    return getPrefs(ctx).getLong("last_junk_clean_time", 0);
  }

  public static long getLastRatePromptTime(Context ctx) {
    return getPrefs(ctx).getLong("last_rate_prompt_time", 0);
  }

  public static long getLastShowNotificationTime(Context ctx) {
    return getPrefs(ctx).getLong("last_show_notification_time", 0);
  }

  public static long getLastSimilarImagesCleanTime(Context ctx) {
    return getPrefs(ctx).getLong("last_similar_images_clean_time", 0);
  }

  public static boolean shouldPromptAppsAnalyze(Context ctx) {
    long lastAppsAnalyzeTime = getLastAppsAnalyzeTime(ctx);
    long now = System.currentTimeMillis();
    // The window is 7 days = 604,800,000 ms. This is computed in int arithmetic and fits below
    // Integer.MAX_VALUE before widening to long.
    return lastAppsAnalyzeTime == 0 || now < lastAppsAnalyzeTime || (now - lastAppsAnalyzeTime > 7 * 24 * 60 * 60 * 1000);
  }

  public static boolean shouldPromptBigFilesClean(Context ctx) {
    long lastBigFilesCleanTime = getLastBigFilesCleanTime(ctx);
    long now = System.currentTimeMillis();
    // The window is 3 days = 259,200,000 ms.
    return lastBigFilesCleanTime == 0 || now < lastBigFilesCleanTime || (now - lastBigFilesCleanTime > 3 * 24 * 60 * 60 * 1000);
  }

  public static boolean shouldPromptBlurryImagesClean(Context ctx) {
    long lastBlurryImagesCleanTime = getLastBlurryImagesCleanTime(ctx);
    long now = System.currentTimeMillis();
    // The window is 7 hours = 25,200,000 ms, counted from the time stored when the blur tool is
    // opened.
    return lastBlurryImagesCleanTime == 0 || now < lastBlurryImagesCleanTime || (now - lastBlurryImagesCleanTime > 7 * 60 * 60 * 1000);
  }

  public static boolean shouldPromptBoostCheck(Context ctx) {
    long lastBoostTime = getLastBoostTime(ctx);
    long now = System.currentTimeMillis();
    // Reads the same last_boost_time as shouldPromptBoost but with a 6-hour window (21,600,000
    // ms). After a boost, the 5-minute check turns true long before this one.
    return lastBoostTime == 0 || now < lastBoostTime || (now - lastBoostTime > 6 * 60 * 1000 * 60);
  }

  public static boolean shouldPromptDuplicatedFilesClean(Context ctx) {
    long lastDupFilesCleanTime = getLastDuplicatedFilesCleanTime(ctx);
    long now = System.currentTimeMillis();
    // The window is 24 hours = 86,400,000 ms, the same as the junk-clean check below.
    return lastDupFilesCleanTime == 0 || now < lastDupFilesCleanTime || (now - lastDupFilesCleanTime > 24 * 60 * 60 * 1000);
  }

  public static boolean shouldPromptJunkClean(Context ctx) {
    long lastJunkCleanTime = AppPrefs.getLastJunkCleanTime(ctx);
    long now = System.currentTimeMillis();
    return lastJunkCleanTime == 0 || now < lastJunkCleanTime || (now - lastJunkCleanTime > 24 * 60 * 60 * 1000);
  }

  public static boolean shouldPromptRate(Context ctx) {
    // The never-prompt flag overrides the timer. Otherwise the rate prompt is allowed again once
    // more than 3 hours (10,800,000 ms) have passed.
    if (isNeverPromptRate(ctx))
      return false;
    long lastRatePromptTime = AppPrefs.getLastRatePromptTime(ctx);
    long now = System.currentTimeMillis();
    return lastRatePromptTime == 0 || now < lastRatePromptTime || (now - lastRatePromptTime > 3 * 60 * 60 * 1000);
  }

  /**
   * Applies three gates in order, and any one can veto: a recent visit to the main screen, a
   * recently shown notification, and a recent junk clean. PhoneCleanerApplication.analysisReady
   * shortens all three intervals.
   */
  public static boolean shouldShowNotification(Context ctx) {
    int option = getNotificationOptions(ctx);
    // Option 5 disables notifications entirely, so the junk interval below is computed only for
    // options 0..4.
    if (option == 5)
      return false;

    long now = System.currentTimeMillis();
    long lastEnterTime = getLastEnterMainTime(ctx);

    // The default is 15 minutes (900,000 ms), or 60,000 ms once analysisReady is set.
    long enterInsteval = 15 * 60 * 1000;
    if (PhoneCleanerApplication.analysisReady)
      enterInsteval = 60 * 1000;
    // Requiring now - lastEnterTime > 0 means a stored time later than now never suppresses the
    // notification.
    if (lastEnterTime > 0 && now - lastEnterTime > 0 && now - lastEnterTime < enterInsteval)
      return false;

    // The default is 6 hours (21,600,000 ms), or 2 minutes (120,000 ms) once analysisReady is set.
    long notificationInsteval = 6 * 60 * 60 * 1000;
    if (PhoneCleanerApplication.analysisReady)
      notificationInsteval = 2 * 60 * 1000;
    long lastShowNotificationTime = getLastShowNotificationTime(ctx);
    if (lastShowNotificationTime > 0 && now - lastShowNotificationTime > 0 && now - lastShowNotificationTime < notificationInsteval)
      return false;

    long lastJunkCleanTime = getLastJunkCleanTime(ctx);
    // One day more than the option value. For example, option 2 gives 3 × 24 h = 259,200,000 ms.
    // The largest reachable value, option 4, gives 5 days = 432,000,000 ms, which still fits in
    // int.
    long junkInsteval = ((option + 1) * 24) * 60 * 60 * 1000;
    if (PhoneCleanerApplication.analysisReady)
      junkInsteval = 30 * 60 * 1000;
    if (lastJunkCleanTime > 0 && now - lastJunkCleanTime > 0 && now - lastJunkCleanTime < junkInsteval)
      return false;
    // Reached only when none of the three intervals is still running.
    return true;
  }

  public static boolean shouldPromptSimilarImagesClean(Context ctx) {
    long lastSimilarImagesCleanTime = getLastSimilarImagesCleanTime(ctx);
    long now = System.currentTimeMillis();
    return lastSimilarImagesCleanTime == 0 || now < lastSimilarImagesCleanTime || (now - lastSimilarImagesCleanTime > 7 * 24 * 60 * 60 * 1000);
  }

  public static boolean isNeverPromptRate(Context ctx) {
    // Defaults to false, so the rate prompt stays possible until setNeverPromptRate(true) is
    // called.
    return getPrefs(ctx).getBoolean("never_prompt_rate", false);
  }
}
