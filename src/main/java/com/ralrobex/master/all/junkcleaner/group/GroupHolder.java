/*
 * Holds the views of one group row in a RecyclerView list: an icon, a title, a check box image, an
 * expand arrow image and a ring progress bar. Each is looked up once in the constructor so binding
 * code can set them directly.
 */
package com.ralrobex.master.all.junkcleaner.group;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;
import com.ralrobex.master.all.widget.RingProgressBar;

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
        checkBox = itemView.findViewById(R.id.check_box);
        arrow = itemView.findViewById(R.id.arrow);

        progressView = itemView.findViewById(R.id.circle_progress);

    }
}
