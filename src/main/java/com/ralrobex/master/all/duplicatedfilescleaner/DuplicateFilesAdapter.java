/*
 * Shows grouped duplicate files in an expandable grid. Each group has a header with its file count
 * and an expand indicator. Each file has a cell with a Glide preview and a check mark that mirrors
 * the entry's duplicate flag. That flag is the selection state: the bulk methods and a tap on a
 * cell change it directly in the shared group lists, and the deletion task reads the same flag.
 * failedCrcs remembers previews that failed to load, so rebinding a cell does not retry them.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.R;
import com.rennovan.commonresource.widget.expandable.ExpandableGridAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuplicateFilesAdapter extends ExpandableGridAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * These are the live lists shared with the caller. Each entry's duplicate flag holds its
     * selection, and this adapter changes it in place.
     */
    private List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups;
    private Context                                               context;
    /**
     * Optional; it is told after a cell's flag has been toggled.
     */
    private OnChildClickListener                                  listener;

    public void setItemClickListener(OnChildClickListener listener) {
        this.listener = listener;
    }

    public interface OnChildClickListener {
        void onChildClick(int group, int child);
    }

    public DuplicateFilesAdapter(GridLayoutManager manager, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups, Context context) {
        super(manager);
        this.groups = groups;
        this.context = context;
    }

    /**
     * True when no entry is unflagged, so also true when there are no entries at all; the scan
     * stops at the first unflagged one.
     */
    public boolean isAllSelected() {
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups) {
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                if (!fileInfo.duplicate) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when no entry is flagged, which includes the case with no entries; the scan stops at
     * the first flagged one.
     */
    public boolean isNoneSelected() {
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups) {
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                if (fileInfo.duplicate) {
                    return false;
                }
            }
        }
        return true;
    }

    public void selectAll() {
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups) {
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                fileInfo.duplicate = true;
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups) {
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                fileInfo.duplicate = false;
            }
        }
        notifyDataSetChanged();
    }

    // Keeps the first file of every group and selects all the others.
    public void selectAllExceptFirst() {
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups) {
            // True only for the first entry of each group, which gets unflagged; a one-file group
            // ends up with nothing flagged and an empty group is skipped.
            boolean selectedOne = true;
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                if (selectedOne) {
                    fileInfo.duplicate = false;
                    selectedOne = false;
                } else {
                    fileInfo.duplicate = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the same list object, so the caller's removals or flag changes show up in this
     * adapter.
     */
    public List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> getGroups() {
        return this.groups;
    }

    /**
     * Swaps in a new list and asks the base adapter to rebuild its rows from it.
     */
    public void setGroups(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups) {
        this.groups = groups;
        notifyDataChanged();
    }

    @Override
    protected int getChildCount(int group) {
        return groups.get(group).size();
    }

    @Override
    protected int getGroupCount() {
        return groups.size();
    }

    @Override
    protected void onBindChildViewHolder(final RecyclerView.ViewHolder viewHolder, final int group, final int child) {

        LogUtils.logMessage("onbindchildvh:" + group+" ," + child);
        final ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        // Previews that failed before skip Glide and show the placeholder at once; the lookup is
        // by crc, so a failure for one file also covers any other entry with the same crc.
        if (!failedCrcs.contains(groups.get(group).get(child).crc)) {
            Glide.with(context).load(groups.get(group).get(child).path).placeholder(R.drawable.image_placeholder).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException glideException, Object model,
                            Target<Drawable> target, boolean isFirstResource) {
                            // Records the failure so later binds of this cell skip loading;
                            // returning false lets Glide still run its own failure handling on the
                            // target.
                            failedCrcs.add(groups.get(group).get(child).crc);
                            itemHolder.image.setImageResource(R.drawable.image_placeholder);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model,
                            Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(itemHolder.image);
        } else {
            itemHolder.image.setImageResource(R.drawable.image_placeholder);
        }
        // A flagged entry gets the checked icon and a visible overlay; both are set on every bind
        // because cells are reused.
        if (groups.get(group).get(child).duplicate) {
            itemHolder.checkBox.setImageResource(R.drawable.ic_checked);
            itemHolder.overlay.setVisibility(View.VISIBLE);
        } else {
            itemHolder.checkBox.setImageResource(R.drawable.ic_unchecked);
            itemHolder.overlay.setVisibility(View.INVISIBLE);
        }
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Flips the flag on the entry itself, then rebinds just this cell so the icon and
                // overlay follow, and only then notifies the listener, which therefore sees the
                // new value.
                groups.get(group).get(child).duplicate = !groups.get(group).get(child).duplicate;

                notifyChildChanged(group, child);
                if (listener != null){
                    listener.onChildClick(group,child);
                }
            }

        });

    }
    // Files whose preview failed to load once; they show the placeholder directly.
    Set<Long> failedCrcs = new HashSet<>();

    @Override
    protected void onBindGroupViewHolder(final RecyclerView.ViewHolder viewHolder, final int group) {
        LogUtils.logMessage("onbindgroupvh:" + group);
        GroupViewHolder holder = (GroupViewHolder) viewHolder;
        // The header text is the duplicates_found_x string filled with the group's current file
        // count.
        holder.title.setText(context.getString(R.string.duplicates_found_x, groups.get(group).size()));
        if (isGroupExpanded(group)) {
            holder.indicator.setImageResource(R.drawable.ic_expand_less);
        } else {
            holder.indicator.setImageResource(R.drawable.ic_expand_more);
        }
        // A tap toggles expansion and then rebinds the header, so the indicator switches between
        // the less and more icons.
        holder.itemView.setOnClickListener(view -> {
            if (isGroupExpanded(group)) {
                collapseGroup(group);
            } else {
                expandGroup(group);
            }
            notifyGroupChanged(group);
        });
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup viewGroup, int viewType) {
        // Child and group cells come from different layouts, inflated without attaching so the
        // RecyclerView can attach them itself.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_holder_each_duplicate_image, viewGroup, false));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup viewGroup, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.view_holder_duplicate_files, viewGroup, false));
    }


}
