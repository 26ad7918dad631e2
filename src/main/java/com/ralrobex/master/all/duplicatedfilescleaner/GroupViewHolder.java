/*
 * Holds the header views of one duplicate group, the title text and the expand indicator image,
 * looked up once so binding can set them directly.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public AppCompatImageView indicator;
    public GroupViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        indicator = itemView.findViewById(R.id.indicator);
    }
}
