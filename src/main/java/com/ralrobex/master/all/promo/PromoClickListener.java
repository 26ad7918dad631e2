/*
 * Callback that receives the type of promo card a user tapped.
 */
package com.ralrobex.master.all.promo;

public interface PromoClickListener {
    void onPromoClick(PromoItem.PromoType promoType);
}
