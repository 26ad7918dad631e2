/*
 * Helpers for the promo cards: buildPromoList decides which cards appear, openPromo handles a tap
 * on one, and animateSlideIn moves a view up into place. The list is built from AppPrefs checks in
 * a fixed order, and each card carries a PromoType. openPromo switches on that same type to pick
 * the screen to start, and for most feature types it first writes the current time to a matching
 * AppPrefs setter. No state is held, and every method is static.
 */
package com.ralrobex.master.all.promo;

import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_AD;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_APPS_ANALYZE;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_BIG_FILES_CLEAN;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_BLURRY_IMAGES_CLEAN;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_BOOST;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_DUPLICATED_CLEAN;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_JUNK_CLEAN;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_RATE_5_STARS;
import static com.ralrobex.master.all.promo.PromoItem.PromoType.PROMO_SIMILAR_IMAGES_CLEAN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.appsmgr.AppsMgrActivity;
import com.ralrobex.master.all.bigfilescleaner.BigFilesCleanActivity;
import com.ralrobex.master.all.blurimagescleaner.BlurImagesCleanActivity;
import com.ralrobex.master.all.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.ralrobex.master.all.junkcleaner.JunkCleanActivity;
import com.ralrobex.master.all.promo.PromoItem.PromoType;
import com.ralrobex.master.all.similarimagescleaner.SimilarImagesCleanActivity;
import com.ralrobex.master.all.taskkiller.TaskKillerActivity;

import java.util.ArrayList;
import java.util.List;

public class PromoUtils {

    /**
     * Starts the view one full screen height below its laid-out position and animates it back to
     * zero offset over 500 ms. For example, on a display 1920 px tall it begins at translationY
     * 1920.
     */
    public static void animateSlideIn(Context context, View v) {
        int windowHeight = context.getResources().getDisplayMetrics().heightPixels;

        v.setTranslationY(windowHeight);
        v.animate().translationY(0f).setDuration(500L).start();

    }

    /**
     * Returns a new list of cards in a fixed order: the rate card, then the PROMO_AD card, then
     * the feature cards. A feature card is skipped when it equals type or when its AppPrefs check
     * returns false, so the card for type itself is never included. Example: with type
     * PROMO_BOOST, showRateUs false and every check true, the list holds seven cards: rate, junk
     * clean, apps analyze, similar images, big files, duplicated and blurry. The list may be
     * empty.
     */
    public static List<PromoItem> buildPromoList(Context context, PromoType type, boolean showRateUs) {
        List<PromoItem> promoList = new ArrayList<>();

        // The rate card ignores type and depends only on the stored prompt setting.
        if (AppPrefs.shouldPromptRate(context)) {
            promoList.add(new PromoItem(PROMO_RATE_5_STARS, R.string.promo_rate_title, R.drawable.promo_icon_rate, R.string.promo_rate_button));
        }

        // This entry depends only on the caller's flag, not on any AppPrefs check.
        if (showRateUs) {
            promoList.add(new PromoItem(PROMO_AD, R.string.promo_rate_title, R.drawable.promo_icon_rate, R.string.promo_rate_button));
        }

        if (type != PROMO_JUNK_CLEAN && AppPrefs.shouldPromptJunkClean(context)) {
            promoList.add(new PromoItem(PROMO_JUNK_CLEAN, R.string.promo_junk_clean_title, R.drawable.promo_icon_junk_clean, R.string.promo_open_button));
        }

        if (type != PROMO_BOOST && AppPrefs.shouldPromptBoostCheck(context)) {
            promoList.add(new PromoItem(PROMO_BOOST, R.string.promo_boost_title, R.drawable.promo_icon_boost, R.string.promo_open_button));
        }

        if (type != PROMO_APPS_ANALYZE && AppPrefs.shouldPromptAppsAnalyze(context)) {
            promoList.add(new PromoItem(PROMO_APPS_ANALYZE, R.string.promo_apps_analyze_title, R.drawable.promo_icon_apps_analyze, R.string.promo_open_button));
        }

        if (type != PROMO_SIMILAR_IMAGES_CLEAN && AppPrefs.shouldPromptSimilarImagesClean(context)) {
            promoList.add(new PromoItem(PROMO_SIMILAR_IMAGES_CLEAN, R.string.promo_similar_images_title, R.drawable.promo_icon_similar_images, R.string.promo_open_button));
        }

        if (type != PROMO_BIG_FILES_CLEAN && AppPrefs.shouldPromptBigFilesClean(context)) {
            promoList.add(new PromoItem(PROMO_BIG_FILES_CLEAN, R.string.promo_big_files_title, R.drawable.promo_icon_big_files, R.string.promo_open_button));
        }

        if (type != PROMO_DUPLICATED_CLEAN && AppPrefs.shouldPromptDuplicatedFilesClean(context)) {
            promoList.add(new PromoItem(PROMO_DUPLICATED_CLEAN, R.string.promo_duplicated_files_title, R.drawable.promo_icon_duplicated_files, R.string.promo_open_button));
        }

        if (type != PROMO_BLURRY_IMAGES_CLEAN && AppPrefs.shouldPromptBlurryImagesClean(context)) {
            promoList.add(new PromoItem(PROMO_BLURRY_IMAGES_CLEAN, R.string.promo_blurry_images_title, R.drawable.promo_icon_blurry_images, R.string.promo_open_button));
        }

        return promoList;
    }

    /**
     * Starts the screen for a tapped feature card and then finishes the calling activity, which
     * takes it off the back stack.
     */
    public static void openPromo(Activity activity, PromoType promoType) {
        Intent intent = null;

        // PROMO_NONE, PROMO_RATE_5_STARS and PROMO_AD have no case here, so intent stays null and
        // nothing happens for them. A null promoType throws when the switch reads it.
        switch (promoType) {
            case PROMO_JUNK_CLEAN:
                intent = new Intent(activity, JunkCleanActivity.class);
                break;

            case PROMO_BOOST:
                intent = new Intent(activity, TaskKillerActivity.class);
                break;

            case PROMO_APPS_ANALYZE:
                // The time is saved before the intent is built; the junk clean and boost cases
                // record no time.
                AppPrefs.setLastAppsAnalyzeTime(activity, System.currentTimeMillis());
                intent = new Intent(activity, AppsMgrActivity.class);
                break;

            case PROMO_SIMILAR_IMAGES_CLEAN:
                AppPrefs.setLastSimilarImagesCleanTime(activity, System.currentTimeMillis());
                intent = new Intent(activity, SimilarImagesCleanActivity.class);
                break;

            case PROMO_BIG_FILES_CLEAN:
                AppPrefs.setLastBigFilesCleanTime(activity, System.currentTimeMillis());
                intent = new Intent(activity, BigFilesCleanActivity.class);
                break;

            case PROMO_BLURRY_IMAGES_CLEAN:
                AppPrefs.setLastBlurryImagesCleanTime(activity, System.currentTimeMillis());
                intent = new Intent(activity, BlurImagesCleanActivity.class);
                break;

            case PROMO_DUPLICATED_CLEAN:
                AppPrefs.setLastDuplicatedFilesCleanTime(activity, System.currentTimeMillis());
                intent = new Intent(activity, DuplicatedFilesCleanActivity.class);
                break;
        }

        // Finishing happens only after a screen was started, so an unhandled type leaves the
        // current activity open.
        if (intent != null) {
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
