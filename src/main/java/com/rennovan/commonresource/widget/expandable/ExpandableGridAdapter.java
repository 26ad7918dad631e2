/*
 * Abstract RecyclerView adapter for a GridLayoutManager that maps flat adapter positions to group
 * and child pairs. It does this by walking the groups from the first on every call, using the
 * subclass's getGroupCount and getChildCount and the collapsed set. The constructor installs a
 * span lookup so that group headers fill the whole row while children take one cell each.
 * Expanding and collapsing change the set and then report the inserted or removed child range, so
 * the subclass's counts must not change between those calls.
 */
package com.rennovan.commonresource.widget.expandable;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Grid of groups: each group is a header taking the full row, followed by its children one cell
 * each while the group is expanded. Groups start expanded.
 */
public abstract class ExpandableGridAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The viewType passed to the subclass's create methods is always one of these two values.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    /**
     * Holds the indexes of collapsed groups; a group that is absent counts as expanded, so groups
     * are expanded by default. The indexes are positional, which is why notifyDataChanged clears
     * the set.
     */
    private final Set<Integer> collapsedGroups = new HashSet<>();

    public ExpandableGridAdapter(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup asks this adapter for the view type at each position, so
                // layoutManager must be the one used with this adapter.
                return getItemViewType(position) == TYPE_GROUP ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    protected abstract int getGroupCount();

    protected abstract int getChildCount(int groupPosition);

    protected abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    protected abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindGroupViewHolder(GVH holder, int groupPosition);

    protected abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition);

    public boolean isGroupExpanded(int groupPosition) {
        return !collapsedGroups.contains(groupPosition);
    }

    public void expandGroup(int groupPosition) {
        // Set.remove returns false when the group is already expanded, so repeated calls send
        // nothing. The flat position depends only on earlier groups, so removing first does not
        // shift it.
        if (collapsedGroups.remove(groupPosition)) {
            notifyItemRangeInserted(getGroupFlatPosition(groupPosition) + 1, getChildCount(groupPosition));
        }
    }

    public void collapseGroup(int groupPosition) {
        if (collapsedGroups.add(groupPosition)) {
            notifyItemRangeRemoved(getGroupFlatPosition(groupPosition) + 1, getChildCount(groupPosition));
        }
    }

    /**
     * Rebinds the group's header and its visible children.
     */
    public void notifyGroupChanged(int groupPosition) {
        // The range covers the header plus the children, but the children only when the group is
        // expanded.
        notifyItemRangeChanged(getGroupFlatPosition(groupPosition), 1 + getVisibleChildCount(groupPosition));
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        if (isGroupExpanded(groupPosition)) {
            // The child row sits childPosition places after the header; a collapsed group has no
            // row to refresh.
            notifyItemChanged(getGroupFlatPosition(groupPosition) + 1 + childPosition);
        }
    }

    /**
     * The group list was replaced or reordered: every group starts expanded again.
     */
    public void notifyGroupsChanged() {
        notifyDataChanged();
    }

    /**
     * Rebinds everything; group positions may now name other groups, so all start expanded.
     */
    public void notifyDataChanged() {
        // The set is cleared before notifying so that the rebind counts every group as expanded.
        collapsedGroups.clear();
        notifyDataSetChanged();
    }

    private int getVisibleChildCount(int groupPosition) {
        return isGroupExpanded(groupPosition) ? getChildCount(groupPosition) : 0;
    }

    private int getGroupFlatPosition(int groupPosition) {
        int position = 0;
        // Sums the rows of all earlier groups; for example, a first group with 2 children expanded
        // and a second with 3 collapsed put the third group at 3 + 1 = 4.
        for (int group = 0; group < groupPosition; group++) {
            position += 1 + getVisibleChildCount(group);
        }
        return position;
    }

    /**
     * Returns {group, child} for a flat position; child is -1 for a group header.
     */
    private int[] getPositions(int position) {
        // Example with child counts of 2 (expanded), 3 (collapsed) and 1 (expanded): flat 0 gives
        // {0,-1}, 2 gives {0,1}, 3 gives {1,-1}, 4 gives {2,-1} and 5 gives {2,0}.
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            if (position == 0) {
                return new int[]{group, -1};
            }
            position--;
            int children = getVisibleChildCount(group);
            if (position < children) {
                return new int[]{group, position};
            }
            position -= children;
        }
        // A position at or beyond getItemCount throws, and the message shows the leftover count
        // rather than the original position.
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            count += 1 + getVisibleChildCount(group);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Each call walks the groups from the start, so the cost grows with the number of groups.
        return getPositions(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent, viewType) : onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] positions = getPositions(position);
        if (positions[1] < 0) {
            // These unchecked casts hold because onCreateViewHolder chose the holder kind by the
            // same header-or-child test.
            onBindGroupViewHolder((GVH) holder, positions[0]);
        } else {
            onBindChildViewHolder((CVH) holder, positions[0], positions[1]);
        }
    }
}
