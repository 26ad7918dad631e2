/*
 * Caches the icon, title and action views of one promo row that pairs an image with text. Each is
 * looked up once by id when the holder is created.
 */
package com.ralrobex.master.all.promo;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

class IconTextHolder extends RecyclerView.ViewHolder {

    AppCompatImageView icon;
    TextView title;
    TextView action;

    IconTextHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.promo_icon);
        title = itemView.findViewById(R.id.promo_icon_title);
        action = itemView.findViewById(R.id.promo_action);
    }
}
