package com.ralrobex.master.all.promo;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Promo row with title, subtitle and action text. Its action id is shared with IconTextHolder.
 */
class TextHolder extends RecyclerView.ViewHolder {

    TextView title;
    TextView subtitle;
    TextView action;

    TextHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(2131296762);
        subtitle = itemView.findViewById(2131296763);
        action = itemView.findViewById(2131296752);
    }
}
