/*
 * Shows the blurry images found by the scan as rows, each with a thumbnail and a checkbox, ordered
 * newest first by lastModified. Selection lives in each BlurFileInfo's selected flag, not in the
 * adapter. The list passed in is stored and sorted in place, so the caller and getFileInfos see
 * the same objects in the same order. A checkbox tap flips one flag, rebinds that row and tells
 * the SelectionListener, and a row tap forwards the position and thumbnail view to it.
 */
package com.ralrobex.master.all.blurimagescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralrobex.master.all.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BlurImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<BlurImagesScanTask.BlurFileInfo> fileInfos;
    private SelectionListener selectionListener;

    public BlurImagesAdapter(List<BlurImagesScanTask.BlurFileInfo> fileInfos, Context context) {
        this.fileInfos = fileInfos;
        sortByDateDesc();
        this.context = context;
    }

    /**
     * Hands the listener the thumbnail view rather than the tapped row view v; without a listener
     * the tap does nothing.
     */
    private void onItemClick(int position, final ItemViewHolder itemHolder, View v) {
        if (selectionListener != null) {
            selectionListener.onItemClick(position, itemHolder.thumbnail);
        }
    }

    /**
     * Flips the flag on the shared BlurFileInfo, so anyone holding the list sees the change;
     * notifyItemChanged redraws only this row's checkbox and overlay.
     */
    private void onSelectToggle(int position, View view) {
        fileInfos.get(position).selected = !fileInfos.get(position).selected;
        notifyItemChanged(position);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    /**
     * A larger lastModified sorts earlier, and Collections.sort is stable, so entries with equal
     * timestamps keep their relative order. Example: 300, 100, 200 become 300, 200, 100.
     */
    private void sortByDateDesc() {
        Collections.sort(fileInfos, new Comparator<BlurImagesScanTask.BlurFileInfo>() {
            @Override
            public int compare(BlurImagesScanTask.BlurFileInfo o1, BlurImagesScanTask.BlurFileInfo o2) {
                if (o1.lastModified > o2.lastModified) {
                    return -1;
                } else if (o1.lastModified == o2.lastModified) {
                    return 0;
                }
                return 1;
            }
        });
    }

    /**
     * An empty list counts as all selected, since the loop finds no unselected entry.
     */
    public boolean isAllSelected() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            if (!fileInfo.selected) {
                return false;
            }
        }
        return true;
    }


    public List<BlurImagesScanTask.BlurFileInfo> getFileInfos() {
        return this.fileInfos;
    }

    @Override
    public int getItemCount() {
        return this.fileInfos.size();
    }

    /**
     * An empty list also counts as none selected, so both this and isAllSelected return true when
     * there are no items.
     */
    public boolean isNoneSelected() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            if (fileInfo.selected) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        Iterator<BlurImagesScanTask.BlurFileInfo> it = this.fileInfos.iterator();
        while (it.hasNext()) {
            it.next().selected = true;
        }
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * The new list is sorted in place before the redraw, as in the constructor.
     */
    public void setFileInfos(List<BlurImagesScanTask.BlurFileInfo> list) {
        this.fileInfos = list;
        sortByDateDesc();
        notifyDataSetChanged();
    }

    public void deselectAll() {
        Iterator<BlurImagesScanTask.BlurFileInfo> it = this.fileInfos.iterator();
        while (it.hasNext()) {
            it.next().selected = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        // A failed load shows default_screen_icon, both through error() and through the listener.
        Glide.with(this.context)
                .load(this.fileInfos.get(position).path)
                .error(R.drawable.default_screen_icon)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        itemViewHolder.thumbnail.setImageResource(R.drawable.default_screen_icon);
                        // Returning false lets Glide carry on with its own failure handling,
                        // including the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(itemViewHolder.thumbnail);

        // Views are recycled, so both branches set the icon and the overlay; INVISIBLE keeps the
        // overlay's layout space.
        if (this.fileInfos.get(position).selected) {
            itemViewHolder.checkIcon.setImageResource(R.drawable.ic_checkbox_checked);
            itemViewHolder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.checkIcon.setImageResource(R.drawable.ic_checkbox_unselected);
            itemViewHolder.selectedOverlay.setVisibility(View.INVISIBLE);
        }
        // The listeners are set again on each bind so that a recycled view acts on the row it now
        // shows.
        itemViewHolder.itemView.setOnClickListener(view -> {
            onItemClick(position, itemViewHolder, view);
        });
        itemViewHolder.checkIcon.setOnClickListener(view -> {
            onSelectToggle(position, view);
        });
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_image_blur, viewGroup, false));
    }


    public interface SelectionListener {
        void onItemClick(int position, View view);

        void onSelectionChanged();
    }

    /**
     * Looks up the three child views of item_image_blur once, so binding does not repeat the
     * lookup.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView checkIcon;
        View selectedOverlay;
        AppCompatImageView thumbnail;

        public ItemViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.checkIcon = view.findViewById(R.id.check_icon);
            this.selectedOverlay = view.findViewById(R.id.selected_overlay);
        }
    }
}
