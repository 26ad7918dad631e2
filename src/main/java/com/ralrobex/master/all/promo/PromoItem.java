/*
 * Plain data record for one promo card: a type from the nested enum plus resource ids for its
 * title string, icon drawable and button string. The constructor sets all four public fields.
 */
package com.ralrobex.master.all.promo;

public class PromoItem {

    public PromoType type;
    public int titleRes;
    public int iconRes;
    public int buttonRes;

    public PromoItem(PromoType type, int titleRes, int iconRes, int buttonRes) {
        this.type = type;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.buttonRes = buttonRes;
    }

    public enum PromoType {
        PROMO_NONE,
        PROMO_JUNK_CLEAN,
        PROMO_BOOST,
        PROMO_APPS_ANALYZE,
        PROMO_SIMILAR_IMAGES_CLEAN,
        PROMO_BIG_FILES_CLEAN,
        PROMO_DUPLICATED_CLEAN,
        PROMO_BLURRY_IMAGES_CLEAN,
        PROMO_RATE_5_STARS,
        PROMO_AD,
    }

}
