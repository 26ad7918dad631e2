/*
 * Holds the views of one image cell in the similar-images grid: the thumbnail view, the check icon
 * the adapter uses to toggle selection, and the mask shown over the cell while it is selected.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image);
        checkIcon = itemView.findViewById(R.id.check);
        selectionMask = itemView.findViewById(R.id.selection_mask);
    }
    AppCompatImageView imageView;
    AppCompatImageView checkIcon;
    View selectionMask;
}
