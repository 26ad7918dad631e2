/*
 * Feeds a slider with one page per ImageItem. Each page shows the image Glide loads from the
 * item's url, the url as a title, and a check mark and overlay that mirror the item's selected
 * flag. Tapping a page flips that flag in the shared list and redraws the mark in place. It then
 * reports the position and new state to the optional SelectionListener.
 */
package com.ralrobex.master.all.imageslider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralrobex.master.all.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.List;

public class ImageSliderAdapter extends SliderViewAdapter<ImageSliderAdapter.ItemViewHolder> {
    /**
     * This is the list the caller passed, not a copy, so the caller sees the toggled selected
     * flags.
     */
    private List<ImageItem> items;
    private Context         context;
    private SelectionListener selectionListener;
    public ImageSliderAdapter(Context context, List<ImageItem> selectableItems) {
        this.items = selectableItems;
        this.context = context;
    }
public interface SelectionListener{
    void onItemSelected(int position,boolean selected);
}
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // error() shows the placeholder when loading fails, and onLoadFailed sets it on the image
        // as well; returning false keeps Glide's normal failure handling.
        Glide.with(context).load(items.get(position).url).error(R.drawable.image_placeholder).
                listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException glideException, Object model,
                            Target<Drawable> target, boolean isFirstResource) {
                        holder.image.setImageResource(R.drawable.image_placeholder);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model,
                            Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.image);
        // The title shows the url text as it is.
        holder.title.setText(items.get(position).url);
        if(items.get(position).selected){
            holder.checkBox.setImageResource(R.drawable.ic_checked);
            holder.overlay.setVisibility(View.VISIBLE);
        }else{
            holder.checkBox.setImageResource(R.drawable.ic_unchecked);
            holder.overlay.setVisibility(View.INVISIBLE);
        }
        // The position is fixed at bind time and passed on to onItemClicked.
        holder.itemView.setOnClickListener(view -> onItemClicked(position, holder, view));
    }
    /**
     * Updates the tapped page's views directly instead of rebinding, then reports the new state;
     * with no listener set, only the flag and the views change.
     */
    private void onItemClicked(int position, ItemViewHolder holder, View view) {
        items.get(position).selected = !items.get(position).selected;
        if(items.get(position).selected){
            holder.checkBox.setImageResource(R.drawable.ic_checked);
            holder.overlay.setVisibility(View.VISIBLE);
        }else{
            holder.checkBox.setImageResource(R.drawable.ic_unchecked);
            holder.overlay.setVisibility(View.INVISIBLE);
        }
        if (selectionListener!=null){
            selectionListener.onItemSelected(position,items.get(position).selected);

        }

    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup) {

        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_slider_image_checkable, viewGroup, false));
    }


    @Override
    public int getCount() {
        return items.size();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }


    /**
     * Views of one page, looked up by id once from the inflated layout.
     */
    static class ItemViewHolder extends SliderViewAdapter.ViewHolder {
        TextView           title;
        AppCompatImageView image;
        AppCompatImageView checkBox;
        View               overlay;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.my_text_view);
            image = itemView.findViewById(R.id.myimage_view);
            checkBox = itemView.findViewById(R.id.checkbox);
            overlay = itemView.findViewById(R.id.overlay);
        }
    }

    /**
     * One page: where its image loads from and whether it is selected; the adapter flips selected
     * in place.
     */
    public static class ImageItem {
        String  url;
        boolean selected;
        public ImageItem(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }
}
