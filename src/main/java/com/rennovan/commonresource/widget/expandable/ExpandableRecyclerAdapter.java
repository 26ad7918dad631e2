/*
 * Abstract adapter that lists each group followed, when the group is in the expanded set, by its
 * children. Groups start collapsed because the set starts empty, and notifyDataChanged keeps the
 * set, so expanded state stays tied to group indexes across data changes. Expand and collapse
 * update the set and report the child range so RecyclerView can animate the change.
 * resolvePosition, getItemCount and getGroupFlatPosition all walk the groups from the first on
 * every call.
 */
package com.rennovan.commonresource.widget.expandable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Flattens groups and their children into one RecyclerView list. A group's children follow it
 * only while the group is expanded. The item count and the flat positions are computed afresh
 * from getGroupCount/getChildrenCount on every call, so subclasses keep no flat index.
 * Group view types and child view types may share values: the flat view type keeps them apart
 * by its lowest bit (0 for a group, 1 for a child).
 */
public abstract class ExpandableRecyclerAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the indexes of expanded groups; the membership of an index decides whether that
     * group's children appear.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();

    public ExpandableRecyclerAdapter() {
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int groupPosition);

    public abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition);

    public int getGroupViewType(int groupPosition) {
        // By default there is one group type and one child type; both are 0, yet they stay
        // distinct after getItemViewType encodes them.
        return 0;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public boolean isGroupExpanded(int groupPosition) {
        return expandedGroups.contains(groupPosition);
    }

    public void expandGroup(int groupPosition) {
        // add returns false when the group is already expanded, so a repeated call sends nothing.
        // A group with no children changes state without any notification.
        if (expandedGroups.add(groupPosition)) {
            int count = getChildrenCount(groupPosition);
            if (count > 0) {
                notifyItemRangeInserted(getGroupFlatPosition(groupPosition) + 1, count);
            }
        }
    }

    public void collapseGroup(int groupPosition) {
        if (expandedGroups.contains(groupPosition)) {
            int count = getChildrenCount(groupPosition);
            // The child range starts on the row after the group. Only earlier groups affect this
            // position, so it is the same whether it is taken before or after the removal.
            int start = getGroupFlatPosition(groupPosition) + 1;
            expandedGroups.remove(groupPosition);
            if (count > 0) {
                notifyItemRangeRemoved(start, count);
            }
        }
    }

    /**
     * Rebinds the group row and, when it is expanded, all of its child rows.
     */
    public void notifyGroupChanged(int groupPosition) {
        int count = isGroupExpanded(groupPosition) ? getChildrenCount(groupPosition) : 0;
        // Example: an expanded group with 3 children refreshes 4 rows starting at its own flat
        // position.
        notifyItemRangeChanged(getGroupFlatPosition(groupPosition), count + 1);
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        if (isGroupExpanded(groupPosition)) {
            notifyItemChanged(getGroupFlatPosition(groupPosition) + 1 + childPosition);
        }
    }

    public void notifyDataChanged() {
        // The expanded set is left untouched, so after groups are added or removed, the expanded
        // state follows the index rather than the group.
        notifyDataSetChanged();
    }

    // Flat position of the group row itself
    private int getGroupFlatPosition(int groupPosition) {
        int position = 0;
        for (int group = 0; group < groupPosition; group++) {
            position += 1 + (isGroupExpanded(group) ? getChildrenCount(group) : 0);
        }
        return position;
    }

    /**
     * Returns {group, child} for a flat position; child is -1 for a group row.
     */
    private int[] resolvePosition(int position) {
        // Example with group 0 collapsed and group 1 expanded with 3 children: flat 0 gives
        // {0,-1}, 1 gives {1,-1}, and 2 to 4 give {1,0} to {1,2}.
        int remaining = position;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            if (remaining == 0) {
                return new int[]{group, -1};
            }
            remaining--;
            int count = isGroupExpanded(group) ? getChildrenCount(group) : 0;
            if (remaining < count) {
                return new int[]{group, remaining};
            }
            remaining -= count;
        }
        // Positions at or beyond getItemCount reach this line.
        throw new IndexOutOfBoundsException("No item at flat position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            count += 1 + (isGroupExpanded(group) ? getChildrenCount(group) : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] pos = resolvePosition(position);
        if (pos[1] < 0) {
            // Group type t becomes 2t and child type t becomes 2t + 1, so a type of 3 gives 6 for
            // a group and 7 for a child. Types must lie between -2^30 and 2^30 - 1 to survive the
            // shift.
            return getGroupViewType(pos[0]) << 1;
        }
        return (getChildViewType(pos[0], pos[1]) << 1) | 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ((viewType & 1) == 0) {
            // An arithmetic right shift undoes the encoding, negative types included: -1 encodes
            // to -2 and decodes back to -1.
            return onCreateGroupViewHolder(parent, viewType >> 1);
        }
        return onCreateChildViewHolder(parent, viewType >> 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] pos = resolvePosition(position);
        if (pos[1] < 0) {
            // These casts hold because onCreateViewHolder built the holder from the same low bit
            // of the view type.
            onBindGroupViewHolder((GVH) holder, pos[0]);
        } else {
            onBindChildViewHolder((CVH) holder, pos[0], pos[1]);
        }
    }
}
