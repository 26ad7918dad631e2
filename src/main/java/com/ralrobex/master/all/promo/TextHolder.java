/*
 * Caches the title, subtitle and action text views of a text-only promo row. Each is looked up
 * once by id so binding does not repeat the lookups.
 */
package com.ralrobex.master.all.promo;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

class TextHolder extends RecyclerView.ViewHolder {

    TextView title;
    TextView subtitle;
    TextView action;

    TextHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.promo_title);
        subtitle = itemView.findViewById(R.id.promo_subtitle);
        action = itemView.findViewById(R.id.promo_action);
    }
}
