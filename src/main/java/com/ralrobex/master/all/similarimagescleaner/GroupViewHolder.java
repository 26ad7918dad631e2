/*
 * Holds the views of one group header row in the similar-images grid: the text view for the
 * group's date label and the arrow icon that shows whether the group is expanded.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    public GroupViewHolder(@NonNull View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.month);
        expandIcon = itemView.findViewById(R.id.expand);
    }
    public TextView dateText;
    public AppCompatImageView expandIcon;
}
