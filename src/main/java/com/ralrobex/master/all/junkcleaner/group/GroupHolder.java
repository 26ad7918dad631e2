package com.ralrobex.master.all.junkcleaner.group;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.R;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.widget.RingProgressBar;

/**
 * Caches one group row's views. Any field is null if the inflated row layout lacks that id.
 */
public class GroupHolder  extends RecyclerView.ViewHolder {

    public AppCompatImageView icon;
    public TextView title;

    public AppCompatImageView checkBox;
    public AppCompatImageView arrow;

    public RingProgressBar progressView;

    public GroupHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_group);
        title = itemView.findViewById(R.id.title);

        // Uses the same id as JunkItemHolder's check box, so both row layouts must keep it.
        checkBox = itemView.findViewById(2131296496);
        arrow = itemView.findViewById(2131296498);

        progressView = itemView.findViewById(2131296611);

    }
}
