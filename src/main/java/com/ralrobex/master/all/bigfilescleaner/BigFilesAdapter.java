/*
 * Binds a list of large-file entries to RecyclerView rows that show a thumbnail, the path, the
 * formatted size and a check mark, and keeps the list sorted largest first. Selection lives in
 * each entry's selected flag. The check icon toggles one flag and selectAll or deselectAll set
 * every flag, and each change is followed by a notify call. A toggle also calls onSelectionChanged
 * on the listener. Row taps go to the listener together with the row's thumbnail view. The adapter
 * works on the caller's own list object: it sorts that list in place and getItems returns it.
 */
package com.ralrobex.master.all.bigfilescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.ralrobex.master.all.utils.ImageUtils;

import java.util.Collections;
import java.util.List;

public class BigFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Callbacks to the host; both are skipped while no listener is set.
     */
    public interface ItemActionListener {

        public void onSelectionChanged();

        public void onItemClick(int position, View view);
    }

    private Context context;
    private ItemActionListener listener;
    private List<BigFilesScanTask.BigFileInfo> items;

    /**
     * The given list is sorted in place before any binding, so the caller sees the new order too.
     */
    public BigFilesAdapter(List<BigFilesScanTask.BigFileInfo> items, Context context) {
        this.items = items;
        sortBySize();
        this.context = context;
    }

    /**
     * The listener receives the thumbnail view, not the clicked row view passed in.
     */
    private void onItemClicked(int position, ItemViewHolder holder, View view) {
        if (listener != null)
            listener.onItemClick(position, holder.thumbnail);
    }

    /**
     * Flips the flag, rebinds only that row, then lets the listener refresh totals or menus.
     */
    private void onCheckClicked(int position, View view) {
        items.get(position).selected = !items.get(position).selected;
        notifyItemChanged(position);
        if (listener != null)
            listener.onSelectionChanged();
    }

    private void sortBySize() {
        // Descending by size, e.g. sizes 5, 12, 7 become 12, 7, 5; Collections.sort is stable, so
        // equal sizes keep their previous order, and comparing with > and == avoids casting a long
        // difference to int.
        Collections.sort(items, (o1, o2) -> {
            if (o1.size > o2.size)
                return -1;
            else if (o1.size == o2.size)
                return 0;
            else
                return 1;
        });
    }

    /**
     * Also true for an empty list, so with no items both this and noneSelected return true.
     */
    public boolean areAllSelected() {
        for (BigFilesScanTask.BigFileInfo info : items) {
            if (!info.selected)
                return false;
        }
        return true;
    }

    /**
     * Returns the live list; changes made through it only show after a notify call.
     */
    public List<BigFilesScanTask.BigFileInfo> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean noneSelected() {
        for (BigFilesScanTask.BigFileInfo info : items) {
            if (info.selected)
                return false;
        }
        return true;
    }

    public void selectAll() {
        for (BigFilesScanTask.BigFileInfo info : items) {
            info.selected = true;
        }
        // A full rebind, since every row's check mark may change.
        notifyDataSetChanged();
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and sorts the new one in place before a full rebind.
     */
    public void setItems(List<BigFilesScanTask.BigFileInfo> items) {
        this.items = items;
        sortBySize();
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (BigFilesScanTask.BigFileInfo info : items) {
            info.selected = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // onLoadFailed sets the same resource id that is passed to error. Both callbacks return false,
        // which leaves Glide's own handling in place.
        Glide.with(context)
                .load(items.get(position).path)
                .error(R.drawable.default_screen_icon)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        itemHolder.thumbnail.setImageResource(R.drawable.default_screen_icon);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(itemHolder.thumbnail);
        itemHolder.nameText.setText(items.get(position).path);
        itemHolder.sizeText.setText(ImageUtils.formatSize(items.get(position).size));
        if (items.get(position).selected) {
            itemHolder.checkIcon.setImageResource(R.drawable.checked);
            itemHolder.checkOverlay.setVisibility(View.VISIBLE);
        } else {
            itemHolder.checkIcon.setImageResource(R.drawable.unchecked);
            itemHolder.checkOverlay.setVisibility(View.INVISIBLE);
        }
        // Both click handlers capture the position at bind time, so the list must not be reordered
        // or resized without a notify call that rebinds the rows.
        itemHolder.itemView.setOnClickListener(v -> onItemClicked(position, itemHolder, v));
        itemHolder.checkIcon.setOnClickListener(v -> onCheckClicked(position, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_big_file, parent, false));
    }

    /**
     * Caches the row's views once; item_text_1 holds the size and item_text_2 the path.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView sizeText, nameText;
        AppCompatImageView thumbnail, checkIcon;
        View checkOverlay;

        public ItemViewHolder(View view) {
            super(view);
            sizeText = view.findViewById(R.id.item_text_1);
            nameText = view.findViewById(R.id.item_text_2);
            thumbnail = view.findViewById(R.id.thumbnail);
            checkIcon = view.findViewById(R.id.check_icon);
            checkOverlay = view.findViewById(R.id.selected_overlay);
        }
    }

}
