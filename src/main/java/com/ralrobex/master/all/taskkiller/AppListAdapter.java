/*
 * Shows running processes in a RecyclerView, each row with a name, an icon, a memory figure and a
 * check mark, and keeps the check marks in step with WhiteListPrefs. On construction and in
 * setApps, every item's checked flag is set to the opposite of its white-list membership and the
 * list is sorted. A tap toggles one flag and writes the white list at once, while saveSelections
 * writes every flag back in one pass. The adapter keeps and changes the list object it is given
 * rather than a copy.
 */
package com.ralrobex.master.all.taskkiller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.ralrobex.master.all.R;
import com.rennovan.commonresource.commonutils.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ProcessItem> apps;
    private Context context;

    /**
     * Orders items by name ignoring case, so "camera" comes before "Clock" because 'a' sorts
     * before 'l'. One fixed package is checked first and gets 1 or -1, which puts it after every
     * other item whatever its name. If either name is null the pair compares as equal.
     */
    private final static Comparator<ProcessItem> appOrder = new Comparator<ProcessItem>() {
        @Override
        public int compare(ProcessItem app1, ProcessItem app2) {
            // The task killer package always sorts last
            if (app1.getPackageName() != null && app1.getPackageName().equals("com.androidrocker.taskkiller")) {
                return 1;
            }
            if (app2.getPackageName() != null && app2.getPackageName().equals("com.androidrocker.taskkiller")) {
                return -1;
            }
            if (app1.getName() != null && app2.getName() != null) {
                return app1.getName().compareToIgnoreCase(app2.getName());
            } else {
                return 0;
            }
        }
    };

    public AppListAdapter(Context context, List<ProcessItem> apps) {
        this.apps = apps;

        // A null list becomes an empty one, so getItemCount and the loops need no null checks.
        if (apps == null) {
            this.apps = new ArrayList<>();
        }

        // This must be set before sortApps, which passes the context to WhiteListPrefs for every
        // item.
        this.context = context;

        sortApps();
    }

    /**
     * Rounds half up by scaling by a power of ten, rounding to a whole number and scaling back.
     * For example, roundTo(12.345, 1) uses factor 10, and 123.45 rounds to 123, giving 12.3.
     */
    private double roundTo(double valueToRound, int numberOfDecimalPlaces) {
        int multiplicationFactor = 1;
        for (int i = 0; i < numberOfDecimalPlaces; i++) {
            multiplicationFactor *= 10;
        }
        double interestedInZeroDPs = valueToRound * multiplicationFactor;
        return (int) Math.round(interestedInZeroDPs) / (double) multiplicationFactor;
    }

    /**
     * Overwrites every checked flag from the stored white list, dropping any flag that was changed
     * but not written, then sorts the held list in place.
     */
    private void sortApps() {
        // apps in the white list start unchecked
        for(ProcessItem app : apps) {
            app.setChecked(!WhiteListPrefs.isInWhiteList(context, app.getPackageName()));
        }

        Collections.sort(apps, appOrder);
    }

    public ProcessItem getItem(int position) {
        return apps.get(position);
    }

    /**
     * Returns null rather than an empty list when there are no items. Otherwise it returns a new
     * list of the checked items in display order, skipping this app's own package whatever its
     * flag.
     */
    public List<ProcessItem> getSelectedApps() {
        if (apps == null || getItemCount() == 0) {
            return null;
        }

        ArrayList<ProcessItem> selectedApps = new ArrayList<>(getItemCount());
        for (int i = 0; i < apps.size(); i++) {
            ProcessItem app = apps.get(i);
            if (app.getPackageName() != null && app.getPackageName().equals(context.getPackageName())) {
                continue;
            }

            if (app.isChecked()) {
                selectedApps.add(app);
            }
        }

        return selectedApps;
    }

    public void refresh() {
    }

    /**
     * Removes only the first item that is equal by equals(); if none matches, nothing changes and
     * no notification is sent.
     */
    public void removeApp(ProcessItem app) {
        int index = apps.indexOf(app);
        if (index >= 0) {
            apps.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setApps(List<ProcessItem> apps) {
        // The list held so far is cleared, unless it is the one given.
        if (this.apps != null && this.apps != apps) {
            // Clearing empties the old list object itself, so anyone else holding it, such as the
            // caller that passed it in, sees it empty too.
            this.apps.clear();
        }

        this.apps = apps;
        sortApps();
        notifyDataSetChanged();
    }

    /**
     * Unchecked items are added to the white list and checked ones are removed. onBindViewHolder
     * forces this app's own item unchecked when sizes are shown, so once that row is bound the
     * package is added here.
     */
    public void saveSelections() {
        if (apps == null  || apps.size() == 0) {
            return;
        }

        for (int i = 0; i < apps.size(); i++) {
            ProcessItem app = apps.get(i);
            if (!app.isChecked()) {
                WhiteListPrefs.addToWhiteList(context, app.getPackageName());
            } else {
                WhiteListPrefs.removeFromWhiteList(context, app.getPackageName());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ProcessItem app = getItem(position);

        final AppViewHolder viewHolder = (AppViewHolder) holder;
        viewHolder.nameView.setText(app.getName());

        viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.task_killer_item_text));

        PackageManager pm = context.getPackageManager();
        try {
            // If the package is not installed anymore, the lookup throws and no icon load starts
            // for this row; the holder's last load is cleared, so it shows no other app's icon.
            ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), 0);
            // An ApplicationInfo model goes through the loader that GlideModule registers, which
            // fetches the icon with AppIconFetcher.
            Glide.with(context)
                    .load(ai)
                    .into(viewHolder.iconView);
        } catch (final Throwable e) {
            Glide.with(context).clear(viewHolder.iconView);
        }

        if(CommonUtilities.shouldHideMemorySize()) {
            viewHolder.sizeView.setVisibility(View.GONE);
        } else {
            if (app.getPackageName().equals(context.getPackageName())) {
                // this app itself is special
                double appMemorySize = app.getMemory() * 1.0 / 2 / 1000;
                double trimmed = roundTo(appMemorySize, 1);
                String sizeText = context.getString(R.string.task_killer_memory_mb, Double.valueOf(trimmed).toString());
                viewHolder.sizeView.setText(sizeText);

                // INVISIBLE rather than GONE keeps the row aligned with the others.
                viewHolder.checkIcon.setVisibility(View.INVISIBLE);
                app.setChecked(false);
            } else {
                // For example, 123456 / 1000.0 = 123.456, which roundTo makes 123.5 before
                // Double.toString fills the string resource.
                double appMemorySize = app.getMemory() / 1000.0;
                double trimmed = roundTo(appMemorySize, 1);
                String sizeText = context.getString(R.string.task_killer_memory_mb, Double.valueOf(trimmed).toString());
                viewHolder.sizeView.setText(sizeText);

                // This is reset to VISIBLE because a recycled holder may last have shown the
                // own-app row.
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            }

            viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.task_killer_item_text));
        }

        viewHolder.checkIcon.setImageResource(app.isChecked()? R.drawable.checked : R.drawable.unchecked);

        // The listener captures the item object rather than a position, so a tap changes the right
        // item even after rows move. The white-list write happens at once, without waiting for
        // saveSelections.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.setChecked(!app.isChecked());

                if (!app.isChecked()) {
                    WhiteListPrefs.addToWhiteList(context, app.getPackageName());
                } else {
                    WhiteListPrefs.removeFromWhiteList(context, app.getPackageName());
                }

                // the bound position goes stale once items are removed
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(adapterPosition);
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies the layout's params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_killer_item, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * The fields assume the inflated row layout holds views of these types under these ids.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView checkIcon;
        ImageView iconView;
        TextView nameView;
        TextView sizeView;

        public AppViewHolder(View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.check_icon);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name_text);
            sizeView = itemView.findViewById(R.id.size_text);
        }
    }
}
