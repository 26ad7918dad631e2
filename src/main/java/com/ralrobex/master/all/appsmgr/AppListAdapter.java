/*
 * Shows the scanned apps in a RecyclerView, largest total size first, with each row binding an
 * icon loaded through Glide, the label with its formatted size, how many days ago the app was last
 * used, and a button that opens the app's settings page. The list is held by reference and
 * re-sorted in place whenever it is set. A background filter works on a copy, removes packages
 * that are no longer installed and hands the result back through onFilterDone, which replaces the
 * list and refreshes every row; the filterTask field keeps a second filter from starting, and
 * cancelFilter drops a pending result.
 */
package com.ralrobex.master.all.appsmgr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;
import com.rennovan.commonresource.commonutils.CommonUtilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Not copied: sortApps reorders this same list object, so a list passed to the constructor or
     * to setApps is reordered for its caller too, and getApps returns it as is.
     */
    private List<AppscanTask.AppInfo> apps;
    private Context context;
    /**
     * Non-null from startFilter until onFilterDone or cancelFilter resets it; while it is set,
     * startFilter does nothing.
     */
    private AppFilterTask filterTask;

    /** Drops apps that are no longer installed from the list. */
    static class AppFilterTask extends AsyncTask<List<AppscanTask.AppInfo>, Void, List<AppscanTask.AppInfo>> {
        /**
         * Soft references do not stop the adapter or context from being collected; once cleared,
         * doInBackground returns null or onPostExecute skips the callback.
         */
        SoftReference<AppListAdapter> adapterRef;
        SoftReference<Context> contextRef;

        public AppFilterTask(Context context, AppListAdapter adapter) {
            this.contextRef = new SoftReference<>(context);
            this.adapterRef = new SoftReference<>(adapter);
        }

        /**
         * Builds a set of installed package names, then walks the list from the end so a removal
         * never shifts an index not yet visited; for [a, b, c] with only a and c installed, index
         * 1 is removed and [a, c] is returned. When no package list is obtained, the list comes
         * back unchanged.
         */
        protected List<AppscanTask.AppInfo> doInBackground(List<AppscanTask.AppInfo>... data) {
            List<PackageInfo> installedApps;
            List<AppscanTask.AppInfo> apps = data[0];
            Context context = this.contextRef.get();
            if (context == null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            if (CommonUtilities.canQueryInstalledPackages()) {
                installedApps = pm.getInstalledPackages(0);
            } else {
                installedApps = AppscanTask.getInstalledPackagesSafe(context, 0);
            }
            if (installedApps != null) {
                Set<String> names = new HashSet<>();
                for (PackageInfo info : installedApps) {
                    names.add(info.packageName);
                }
                for (int i = apps.size() - 1; i >= 0; i--) {
                    if (!names.contains(apps.get(i).packageName)) {
                        apps.remove(i);
                    }
                }
            }
            return apps;
        }

        /**
         * AsyncTask calls this on the main thread and only if the task was not cancelled, so
         * calling cancelFilter before completion means the result is never applied.
         */
        protected void onPostExecute(List<AppscanTask.AppInfo> apps) {
            super.onPostExecute(apps);
            AppListAdapter adapter = this.adapterRef.get();
            if (adapter != null && apps != null) {
                adapter.onFilterDone(apps);
            }
        }
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView detailButton;
        AppCompatImageView iconView;
        TextView lastUsedView;
        TextView nameView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.item_text_1);
            this.lastUsedView = itemView.findViewById(R.id.item_text_2);
            this.iconView = itemView.findViewById(R.id.thumbnail);
            this.detailButton = itemView.findViewById(R.id.detail_button);
        }
    }

    public AppListAdapter(List<AppscanTask.AppInfo> apps, Context context) {
        this.apps = apps;
        sortApps();
        this.context = context;
    }

    /**
     * The position is read when the click happens rather than captured at bind time, so after
     * inserts or removals the click still maps to the row's current item.
     */
    private void onItemClick(AppViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // NO_POSITION marks a holder with no current adapter position, and a click on it is ignored.
        if (position != RecyclerView.NO_POSITION) {
            ImageUtils.openAppSettings(this.context.getApplicationContext(), this.apps.get(position).packageName);
        }
    }

    // Largest total size first
    private void sortApps() {
        // Returning -1 when the left sum is larger puts big apps first: totals 10, 30 and 20 come
        // out as 30, 20, 10; Collections.sort is stable, so equal totals keep their earlier order.
        Collections.sort(this.apps, new Comparator<AppscanTask.AppInfo>() {
            public int compare(AppscanTask.AppInfo lhs, AppscanTask.AppInfo rhs) {
                long lhsSize = lhs.appBytes + lhs.dataBytes + lhs.cacheBytes;
                long rhsSize = rhs.appBytes + rhs.dataBytes + rhs.cacheBytes;
                if (lhsSize > rhsSize) {
                    return -1;
                }
                if (lhsSize == rhsSize) {
                    return 0;
                }
                return 1;
            }
        });
    }

    public List<AppscanTask.AppInfo> getApps() {
        return this.apps;
    }

    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute, so the result is dropped; nulling the field lets the next
     * startFilter begin a fresh filter.
     */
    public void cancelFilter() {
        if (this.filterTask != null) {
            this.filterTask.cancel(false);
            this.filterTask = null;
        }
    }

    /**
     * Sorts the new list in place before the full refresh, so rows bind in size order.
     */
    public void setApps(List<AppscanTask.AppInfo> apps) {
        this.apps = apps;
        sortApps();
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.apps.size();
    }

    /**
     * At most one filter runs at a time. It receives a copy of the adapter's list, so the shown
     * list changes only when onFilterDone applies the result.
     */
    public void startFilter() {
        if (this.filterTask == null) {
            this.filterTask = new AppFilterTask(this.context, this);
            // The thread pool executor runs the filter alongside other AsyncTasks instead of
            // queuing it behind them on the default serial executor.
            this.filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(getApps()));
        }
    }

    public void onFilterDone(List<AppscanTask.AppInfo> apps) {
        // Cleared before setApps so that a later startFilter, such as the one on the screen's next
        // resume, can run again.
        this.filterTask = null;
        setApps(apps);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppViewHolder viewHolder = (AppViewHolder) holder;
        AppscanTask.AppInfo info = this.apps.get(position);
        PackageManager pm = this.context.getPackageManager();
        try {
            // For an app removed since the scan, getApplicationInfo throws and the holder's last
            // load is cleared, so a recycled row shows no other app's icon.
            Glide.with(this.context).load(pm.getApplicationInfo(info.packageName, 0)).placeholder(R.drawable.app_icon_placeholder).into(viewHolder.iconView);
        } catch (Throwable th) {
            Glide.with(this.context).clear(viewHolder.iconView);
        }
        // The name line is the label followed directly by the formatted total in parentheses, with
        // no space between them.
        viewHolder.nameView.setText(this.apps.get(position).label + "(" + ImageUtils.formatSize(this.apps.get(position).getTotalBytes()) + ")");
        if (this.apps.get(position).lastTimeUsed == 0) {
            viewHolder.lastUsedView.setText(R.string.apps_mgr_never_used);
        } else {
            // 86400000 ms is one day and integer division truncates, so use 23 hours ago gives 0
            // and shows the used-today text, while use 49 hours ago gives 2 days.
            long diffDays = (System.currentTimeMillis() - this.apps.get(position).lastTimeUsed) / 86400000;
            if (diffDays != 0) {
                viewHolder.lastUsedView.setText(this.context.getResources().getString(R.string.apps_mgr_last_used_days, diffDays));
            } else {
                viewHolder.lastUsedView.setText(R.string.apps_mgr_used_today);
            }
        }
        // The listener is set again on every bind and captures the holder, not the position, for
        // the reason given in onItemClick.
        viewHolder.detailButton.setOnClickListener(view -> onItemClick(viewHolder, view));
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {
        return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.apps_mgr_item, container, false));
    }
}
