/*
 * Wraps a promo row view that binding code keeps no child references into.
 */
package com.ralrobex.master.all.promo;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PlaceholderHolder extends RecyclerView.ViewHolder {

    PlaceholderHolder(View itemView) {
        super(itemView);
    }
}
