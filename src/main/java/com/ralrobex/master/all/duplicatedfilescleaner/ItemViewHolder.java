/*
 * Holds one grid cell's thumbnail, check icon and checked overlay, each looked up once by id when
 * the holder is created so later binding reuses them.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    AppCompatImageView checkBox;
    View overlay;
    AppCompatImageView image;

    public ItemViewHolder(View view) {
        super(view);
        this.image = view.findViewById(R.id.thumbnail);
        this.checkBox = view.findViewById(R.id.check_icon);
        this.overlay = view.findViewById(R.id.checked);
    }
}
