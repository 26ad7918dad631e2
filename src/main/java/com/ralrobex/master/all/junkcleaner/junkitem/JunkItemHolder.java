package com.ralrobex.master.all.junkcleaner.junkitem;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

/**
 * Caches the icon, title and check box views of one junk row so binding does not repeat
 * findViewById lookups.
 */
public class JunkItemHolder extends RecyclerView.ViewHolder {

    public AppCompatImageView icon;
    public TextView title;

    public AppCompatImageView checkBox;

    public JunkItemHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.item_icon);
        title = itemView.findViewById(R.id.title);

        checkBox = itemView.findViewById(R.id.check_box);
    }
}
