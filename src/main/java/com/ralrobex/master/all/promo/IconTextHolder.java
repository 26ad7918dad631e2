package com.ralrobex.master.all.promo;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Promo row with an icon, a title, and the same action view id as TextHolder.
 */
class IconTextHolder extends RecyclerView.ViewHolder {

    AppCompatImageView icon;
    TextView title;
    TextView action;

    IconTextHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(2131296509);
        title = itemView.findViewById(2131296764);
        action = itemView.findViewById(2131296752);
    }
}
