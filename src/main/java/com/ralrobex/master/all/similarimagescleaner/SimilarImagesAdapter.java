/*
 * Shows groups of similar images as an expandable grid, with one header per group followed by its
 * image cells. Groups are sorted newest day first whenever a list is supplied. Each header label
 * is built from the day of the group's first image plus the group's image count. Selection lives
 * in the shared SimilarFileInfo objects' selected flags: the bulk methods rewrite the flags and
 * redraw everything, while a check-icon tap flips one flag, redraws that cell and reports to the
 * listener. The base class keeps the expansion state; a header tap toggles it and rebinds the
 * header so its arrow follows.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.R;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.commonresource.widget.expandable.ExpandableGridAdapter;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SimilarImagesAdapter extends ExpandableGridAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * The outer list holds the groups in display order and the inner lists hold their images.
     * Collections.sort reorders it in place, so the caller's list is reordered too, and getGroups
     * hands back this same object.
     */
    private List<List<SimilarImagesScanTask.SimilarFileInfo>> groups;
    private Context context;
    /**
     * Month labels indexed 0 to 11 like Calendar.MONTH, used for headers only when the java.time
     * formatter path is not taken.
     */
    String[] monthNames;
    /**
     * May be null; every call through it is guarded.
     */
    private OnImageActionListener listener;

    /**
     * Receives taps: onItemClick for a tap anywhere on an image cell, and onSelectionChanged after
     * a check-icon tap has already flipped and redrawn the item.
     */
    public interface OnImageActionListener {
        void onItemClick(View v, int group_position, int child_position);
        void onSelectionChanged(int group_position, int child_position);
    }

    public SimilarImagesAdapter(GridLayoutManager layoutManager,List<List<SimilarImagesScanTask.SimilarFileInfo>>groups,Context context)
    {
        super(layoutManager);
        this.groups = groups;
        monthNames = getMonthNames();
        // Sorting here means the positions the base class sees already follow newest-first order.
        sortGroups();
        this.context = context;

    }

    /**
     * Builds month labels for the default locale, trying the narrow standalone style first and
     * then the short style. Calendar's map is keyed by name, with the zero-based month index as
     * its value, and exceptions from either lookup are ignored. A map with exactly 12 entries
     * becomes names ordered by index; anything else gives the English three-letter abbreviations.
     */
    public static String[] getMonthNames() {

        List<Pair<String,Integer>> monthPairs = new ArrayList<>();
        Map<String, Integer> months = null;
        try
        {
            months = Calendar.getInstance().getDisplayNames(Calendar.MONTH, Calendar.NARROW_STANDALONE, Locale.getDefault());
        }
        catch (Exception e)
        {

        }
        if(months==null)
        {
            try
            {
                months = Calendar.getInstance().getDisplayNames(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            }
            catch (Exception e)
            {

            }
        }
        if(months!=null&&months.size()==12)
        {
            Set<String> keys = months.keySet();
            for(String key:keys)
            {
                monthPairs.add(new Pair<>(key,months.get(key)));
            }
            // Order the names by month index
            Collections.sort(monthPairs, new Comparator<Pair<String, Integer>>() {
                @Override
                public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
                    if(lhs.second<rhs.second)
                    {
                        return -1;
                    }
                    else if(lhs.second>rhs.second)
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
            if(monthPairs.size()!=12)
            {
                return new String[] { "Jan",
                        "Feb",
                        "Mar",
                        "Apr",
                        "May",
                        "Jun",
                        "Jul",
                        "Aug",
                        "Sep",
                        "Oct",
                        "Nov",
                        "Dec" };
            }

            String[] resultMonths = new String[monthPairs.size()];
            for(int i=0;i<monthPairs.size();i++)
            {
                resultMonths[i] = monthPairs.get(i).first;
            }
            return resultMonths;
        }
        return new String[] { "Jan",
                "Feb",
                "Mar",
                "Apr",
                "May",
                "Jun",
                "Jul",
                "Aug",
                "Sep",
                "Oct",
                "Nov",
                "Dec" };
    }

    /**
     * Clears every flag, then rebinds all rows with notifyDataSetChanged, since any visible cell
     * may change.
     */
    public void clearSelection()
    {
        for(List<SimilarImagesScanTask.SimilarFileInfo> group:groups)
        {
            for(SimilarImagesScanTask.SimilarFileInfo info:group)
            {
                info.selected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stops at the first unselected image. With no groups, or only empty ones, this returns true,
     * and isNoneSelected also returns true then.
     */
    public boolean isAllSelected()
    {
        boolean isAllSelected = true;
        for(List<SimilarImagesScanTask.SimilarFileInfo> group:groups)
        {
            for(SimilarImagesScanTask.SimilarFileInfo info:group)
            {
                if(!info.selected)
                {
                    isAllSelected = false;
                    break;
                }
            }
            if(!isAllSelected)
            {
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * Mirror of isAllSelected that stops at the first selected image.
     */
    public boolean isNoneSelected()
    {
        boolean isNoneSelected = true;
        for(List<SimilarImagesScanTask.SimilarFileInfo> group:groups)
        {
            for(SimilarImagesScanTask.SimilarFileInfo info:group)
            {
                if(info.selected)
                {
                    isNoneSelected = false;
                    break;
                }
            }
            if(!isNoneSelected)
            {
                break;
            }
        }
        return isNoneSelected;
    }

    public void selectAll()
    {
        for(List<SimilarImagesScanTask.SimilarFileInfo> group:groups)
        {
            for(SimilarImagesScanTask.SimilarFileInfo info:group)
            {
                info.selected = true;
            }
        }
        notifyDataSetChanged();
    }

    // Select every image except the first one of each group
    public void invertSelection()
    {
        // Each group is rewritten from scratch, so earlier selections are not kept; a group of one
        // image ends with nothing selected.
        for(List<SimilarImagesScanTask.SimilarFileInfo> group:groups)
        {
            boolean isFirst = true;
            for(SimilarImagesScanTask.SimilarFileInfo info:group)
            {
                if(isFirst)
                {
                    isFirst = false;
                    info.selected = false;
                }
                else
                {
                    info.selected = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers that read the selected flags see taps made in the grid.
     */
    public List<List<SimilarImagesScanTask.SimilarFileInfo>> getGroups()
    {
        return groups;
    }

    public void setListener(OnImageActionListener listener) {
        this.listener = listener;
    }

    public void setGroups(List<List<SimilarImagesScanTask.SimilarFileInfo>> groups)
    {
        // The new list is sorted in place before the base class is told the groups changed, so it
        // redraws in sorted order.
        this.groups = groups;
        sortGroups();
        notifyGroupsChanged();
    }

    /**
     * Redraws one cell whose selection was changed elsewhere, e.g. in the preview.
     */
    public void refreshItem(int group_position,int child_position)
    {
        notifyChildChanged(group_position,child_position);
    }

    private void toggleItem(int group_position,int child_position,View view)
    {
        // The flag is flipped in the shared model first, then the cell is redrawn, then the
        // listener is told, so a listener that counts selections already sees the new state.
        groups.get(group_position).get(child_position).selected = !groups.get(group_position).get(child_position).selected;
        notifyChildChanged(group_position,child_position);
        if(listener!=null)
        {
            listener.onSelectionChanged(group_position,child_position);
        }
    }

    private void onGroupClick(int group_position,View view)
    {
        // Toggles expansion in the base class, then rebinds the header so its arrow matches the
        // new state.
        boolean isExpand = isGroupExpanded(group_position);
        if(isExpand)
        {
            collapseGroup(group_position);
        }
        else
        {
            expandGroup(group_position);
        }
        notifyGroupChanged(group_position);
    }

    // Newest day first
    private void sortGroups()
    {
        // Groups whose first images share a day compare equal, and Collections.sort is stable, so
        // those groups keep their existing relative order.
        Collections.sort(groups, new Comparator<List<SimilarImagesScanTask.SimilarFileInfo>>() {
            @Override
            public int compare(List<SimilarImagesScanTask.SimilarFileInfo> lhs, List<SimilarImagesScanTask.SimilarFileInfo> rhs) {
                long lhsDate = getGroupDate(lhs);
                long rhsDate = getGroupDate(rhs);
                if(lhsDate>rhsDate)
                {
                    return -1;
                }
                else if(lhsDate==rhsDate)
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
        });
    }

    /**
     * Gives the day of the group's first image. Year, month and day are copied onto a cleared
     * Calendar, so the time is that day's midnight. A null or empty group gives 0 and so sorts
     * last.
     */
    long getGroupDate(List<SimilarImagesScanTask.SimilarFileInfo> group)
    {
        if(group==null||group.size()==0)
        {
            return 0;
        }
        else
        {
            long timeInMillis = group.get(0).date;
            // Calendar uses the default time zone, so which day a photo taken near midnight falls
            // on depends on the device's zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timeInMillis));
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.clear();
            newCalendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
            return newCalendar.getTimeInMillis();
        }
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Views are inflated with the adapter's context and not attached to the parent, because
        // RecyclerView adds them itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_similar_image_child, parent,false);
        return new ImageViewHolder(itemView);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateGroupViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate items from layouts
        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.item_similar_image_group, parent,false);
        return new GroupViewHolder(headerView);
    }

    @Override
    protected void onBindChildViewHolder(@NonNull RecyclerView.ViewHolder holder, final int groupPosition, final int childPosition) {
        LogUtils.logMessage("onbindchildvh:"+groupPosition+" ,"+childPosition);
        final ImageViewHolder imageHolder = (ImageViewHolder)holder;
        // Glide loads the file path into the cell and shows the default icon while the load runs.
        Glide.with(context).load(groups.get(groupPosition).get(childPosition).path).placeholder(R.drawable.icon_image_default)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        LogUtils.logMessage("load failed:"+exception);
                        imageHolder.imageView.setImageResource(R.drawable.icon_image_default);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageHolder.imageView);
        // Selected cells show the checkmark and the mask. Unselected cells show the empty check
        // background and hide the mask with INVISIBLE, which keeps its layout space.
        if (groups.get(groupPosition).get(childPosition).selected) {
            imageHolder.checkIcon.setImageResource(R.drawable.checkmark);
            imageHolder.selectionMask.setVisibility(View.VISIBLE);
        } else {
            imageHolder.checkIcon.setImageResource(R.drawable.checkmark_background);
            imageHolder.selectionMask.setVisibility(View.INVISIBLE);
        }
        // Listeners are reset on each bind so a recycled cell reports the positions it is bound to
        // now. The check icon toggles selection, while a tap elsewhere on the cell only goes to
        // the listener.
        imageHolder.checkIcon.setOnClickListener((view)->
        {
            toggleItem(groupPosition,childPosition,view);
        });
        imageHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                {
                    listener.onItemClick(view,groupPosition,childPosition);
                }
            }
        });
    }

    @Override
    protected void onBindGroupViewHolder(@NonNull RecyclerView.ViewHolder holder, final int groupPosition) {
        LogUtils.logMessage("onbindgroupvh:"+groupPosition);
        GroupViewHolder groupHolder = (GroupViewHolder) holder;

        // The label uses the day of the group's first image, the same key sortGroups orders by.
        long time = getGroupDate(groups.get(groupPosition));
        String displayDate = null;
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date tmpDate = new Date(time);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(tmpDate);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);
            // On the java.time path, Calendar's zero-based month is shifted by one for Month.of
            // and the date is formatted in the locale's medium style. Otherwise the label is
            // assembled from monthNames: for example, month 2 and day 5 give monthNames[2], then "
            // 5, ", then the year.
            if(CommonUtilities.isOreoOrLater())
            {
                DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                displayDate = LocalDate.of(year,Month.of(month+1),day).format(formatter);
            }
            else
            {
                displayDate = monthNames[month] + " " + day + ", " + year;
            }

        } catch (Exception e) {
            // Any exception while building the label falls back to a plain year-month-day pattern.
            displayDate = tmpFormat.format(tmpDate);
        }
        // The image count follows in parentheses, so a group of 3 ends with "(3)".
        displayDate = displayDate+"("+groups.get(groupPosition).size()+")";
        groupHolder.dateText.setText(displayDate);
        if (isGroupExpanded(groupPosition)) {
            groupHolder.expandIcon.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
        } else {
            groupHolder.expandIcon.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
        }
        // Header clicks toggle this group's expansion, using the position captured at bind time.
        groupHolder.itemView.setOnClickListener((View view)->
        {
            onGroupClick(groupPosition,view);
        });
    }

    @Override
    protected int getGroupCount() {
        // Group and child counts come straight from the list, so the list must not change without
        // a matching notify call.
        return groups.size();
    }

    @Override
    protected int getChildCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }
}
