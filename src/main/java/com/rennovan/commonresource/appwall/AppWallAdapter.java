/*
 * Builds and shows a vertical list of apps drawn from a fixed set of thirteen package names,
 * leaving out the host app itself and any package already installed. The constructor stores the
 * Context and optional header, sets black text and calls loadItems, which fills items with
 * (package, (title, summary)) pairs read from string resources and then sorts them. A non-null
 * header adds a row at position 0, and getItemCount, getItemViewType, getItem and getPackageAt all
 * account for it. Tapping a row opens its package through CommonUtilities.openPlayStore; release
 * drops the Context and items, after which loadItems can no longer run.
 */
package com.rennovan.commonresource.appwall;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.commonresource.R.drawable;
import com.rennovan.commonresource.R.id;
import com.rennovan.commonresource.R.layout;
import com.rennovan.commonresource.R.mipmap;
import com.rennovan.commonresource.R.string;

import com.rennovan.commonresource.commonutils.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * When non-null, position 0 becomes a header row showing this text; when null, as
     * AppWallActivity passes, there is no header and each position equals its items index.
     */
    String header;
    /**
     * Set to black in the constructor and applied to the header text and to both text lines of
     * every app row.
     */
    int textColor;
    /**
     * Each entry is (package name, (title, summary)); loadItems rebuilds it from scratch and
     * release empties it.
     */
    List<Pair<String, Pair<String, String>>> items = new ArrayList<>();

    /**
     * Sorts com.ralrobex.master.all ahead of every other entry. Any other pair gets a random -1, 0 or
     * 1. Math.random() * 30 lies in [0, 30), so the cast gives 0..29, % 3 gives 0..2, and
     * subtracting 1 gives -1..1.
     */
    private class RandomOrderComparator implements Comparator<Pair<String, Pair<String, String>>> {
        /**
         * At most one com.ralrobex.master.all entry can be in items, since loadItems adds each
         * package no more than once.
         */
        public int compare(Pair<String, Pair<String, String>> o1, Pair<String, Pair<String, String>> o2) {
            if (o1.first.equals("com.ralrobex.master.all")) return -1;
            if (o2.first.equals("com.ralrobex.master.all")) return 1;
            int val = (int) (Math.random() * 30) % 3;
            return val - 1;
        }
    }

    /**
     * context must be non-null: it is dereferenced at once and again inside loadItems, which runs
     * before the constructor returns, so the list is filled before the adapter is attached.
     */
    public AppWallAdapter(Context context, String header) {
        this.context = context;
        context.getPackageManager();
        this.header = header;
        textColor = Color.BLACK;

        loadItems();
    }

    /**
     * Maps a package name to its icon resource. The bluelightfilter and shakeflashlight checks use
     * case-sensitive equals while the rest ignore case. Any unlisted name falls back to
     * ic_call_recorder, the same icon as com.enlightment.voicecallrecorder; a null name throws
     * NullPointerException at the first check.
     */
    private int iconForPackage(String packageName) {
        if (packageName.equalsIgnoreCase("com.ralrobex.master.all")) {
            return mipmap.ic_clean_master;
        } else if (packageName.equalsIgnoreCase("com.androidrocker.audiocutter")) {
            return drawable.ic_audio_cutter;
        } else if (packageName.equalsIgnoreCase("com.androidrocker.voicechanger")) {
            return drawable.ic_voice_changer;
        } else if (packageName.equalsIgnoreCase("com.androidrocker.qrscanner")) {
            return drawable.ic_qr_scanner;
        } else if (packageName.equalsIgnoreCase("com.androidrocker.callblocker")) {
            return drawable.ic_call_blocker;
        } else if (packageName.equals("com.androidrocker.bluelightfilter")) {
            return drawable.ic_blue_light_filter;
        } else if (packageName.equals("com.androidrocker.shakeflashlight")) {
            return drawable.ic_shake_flashlight;
        } else if (packageName.equalsIgnoreCase("com.androidrocker.taskkiller")) {
            return drawable.ic_task_killer;
        } else if (packageName.equalsIgnoreCase("com.enlightment.voicecallrecorder")) {
            return drawable.ic_call_recorder;
        } else if (packageName.equalsIgnoreCase("com.enlightment.easyvolumecontrol")) {
            return drawable.ic_volume_control;
        } else if (packageName.equalsIgnoreCase("com.enlightment.screenshot")) {
            return drawable.ic_screenshot;
        } else if (packageName.equalsIgnoreCase("com.enlightment.appslocker")) {
            return drawable.ic_apps_locker;
        } else if (packageName.equalsIgnoreCase("com.enlightment.voicerecorder")) {
            return drawable.ic_voice_recorder;
        } else {
            return drawable.ic_call_recorder;
        }
    }

    /**
     * Counts, without building any rows, how many of the same thirteen packages that loadItems
     * checks are neither the calling app nor installed, so for the same device state it equals the
     * number of app rows loadItems produces. Example: running inside com.androidrocker.qrscanner
     * with none of the others installed gives 12.
     */
    public static int countMissingApps(Context context) {
        String packageName = context.getPackageName();

        int count = 0;

        // Each block first skips the caller's own package, so the running app is never counted,
        // then counts the package only if isPackageInstalled reports it missing.
        if (!packageName.equals("com.androidrocker.qrscanner")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.qrscanner")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.callblocker")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.callblocker")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.bluelightfilter")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.bluelightfilter")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.shakeflashlight")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.shakeflashlight")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.taskkiller")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.taskkiller")) {
                count++;
            }
        }

        if (!packageName.equals("com.enlightment.voicecallrecorder")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.voicecallrecorder")) {
                count++;
            }
        }

        if (!packageName.equals("com.enlightment.easyvolumecontrol")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.easyvolumecontrol")) {
                count++;
            }
        }
        if (!packageName.equals("com.ralrobex.master.all")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.ralrobex.master.all")) {
                count++;
            }
        }

        if (!packageName.equals("com.enlightment.screenshot")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.screenshot")) {
                count++;
            }
        }

        if (!packageName.equals("com.enlightment.appslocker")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.appslocker")) {
                count++;
            }
        }

        if (!packageName.equals("com.enlightment.voicerecorder")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.voicerecorder")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.voicechanger")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.voicechanger")) {
                count++;
            }
        }

        if (!packageName.equals("com.androidrocker.audiocutter")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.audiocutter")) {
                count++;
            }
        }

        return count;
    }

    /**
     * Turns an adapter position into an items index by subtracting one when a header occupies
     * position 0. With a header and three items, position 2 gives items[1]. There is no range
     * check: position 0 with a header becomes -1 and List.get throws IndexOutOfBoundsException, so
     * call this only for app rows.
     */
    Pair<String, Pair<String, String>> getItem(int position) {
        if (header != null) position--;
        return items.get(position);
    }

    /**
     * Applies the same header offset as getItem, but returns null instead of throwing when the
     * adjusted position falls outside items, such as the header row or a position past the end
     * after items shrink.
     */
    public String getPackageAt(int position) {
        if (header != null) {
            position--;
        }
        if (position >= 0 && position < items.size()) {
            return items.get(position).first;
        }
        return null;
    }

    /**
     * Clears the Context reference and the item list, so getItemCount drops to 0 without a header
     * or 1 with one. loadItems, the inflater lookup in onCreateViewHolder and click handling all
     * use context, so the adapter is not meant for reuse after this call.
     */
    public void release() {
        context = null;
        items.clear();
    }

    /**
     * Rebuilds items from a fixed insertion order of thirteen package checks, then sorts them. A
     * package becomes a row only if it is not the host app's own package and isPackageInstalled
     * reports it missing; its title and summary come from that package's pair of string resources.
     * Clearing first keeps repeated calls from duplicating entries, and if every listed package is
     * installed, items ends up empty and only the header row, if any, remains.
     */
    public void loadItems() {
        items.clear();

        // The host app's own package name; each block below compares against it so the app never
        // lists itself.
        String packageName = context.getPackageName();

        if (!packageName.equals("com.ralrobex.master.all")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.ralrobex.master.all")) {
                String title = context.getResources().getString(string.clean_master_title);
                String summary = context.getResources().getString(string.clean_master_desc);
                items.add(new Pair<>("com.ralrobex.master.all", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.qrscanner")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.qrscanner")) {
                String title = context.getResources().getString(string.qr_scanner_title);
                String summary = context.getResources().getString(string.qr_scanner_desc);
                items.add(new Pair<>("com.androidrocker.qrscanner", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.enlightment.voicecallrecorder")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.voicecallrecorder")) {
                String title = context.getResources().getString(string.call_recorder_title);
                String summary = context.getResources().getString(string.call_recorder_desc);
                items.add(new Pair<>("com.enlightment.voicecallrecorder", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.enlightment.voicerecorder")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.voicerecorder")) {
                String title = context.getResources().getString(string.voice_recorder_title);
                String summary = context.getResources().getString(string.voice_recorder_desc);
                items.add(new Pair<>("com.enlightment.voicerecorder", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.audiocutter")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.audiocutter")) {
                String title = context.getResources().getString(string.audio_cutter_title);
                String summary = context.getResources().getString(string.audio_cutter_desc);
                items.add(new Pair<>("com.androidrocker.audiocutter", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.voicechanger")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.voicechanger")) {
                String title = context.getResources().getString(string.voice_changer_title);
                String summary = context.getResources().getString(string.voice_changer_desc);
                items.add(new Pair<>("com.androidrocker.voicechanger", new Pair<>(title, summary)));
            }
        }


        if (!packageName.equals("com.androidrocker.callblocker")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.callblocker")) {
                String title = context.getResources().getString(string.call_blocker_title);
                String summary = context.getResources().getString(string.call_blocker_desc);
                items.add(new Pair<>("com.androidrocker.callblocker", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.enlightment.screenshot")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.screenshot")) {
                String title = context.getResources().getString(string.screenshot_title);
                String summary = context.getResources().getString(string.screenshot_desc);
                items.add(new Pair<>("com.enlightment.screenshot", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.bluelightfilter")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.bluelightfilter")) {
                String title = context.getResources().getString(string.blue_light_filter_title);
                String summary = context.getResources().getString(string.blue_light_filter_desc);
                items.add(new Pair<>("com.androidrocker.bluelightfilter", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.shakeflashlight")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.shakeflashlight")) {
                String title = context.getResources().getString(string.shake_flashlight_title);
                String summary = context.getResources().getString(string.shake_flashlight_desc);
                items.add(new Pair<>("com.androidrocker.shakeflashlight", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.enlightment.appslocker")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.appslocker")) {
                String title = context.getResources().getString(string.apps_locker_title);
                String summary = context.getResources().getString(string.apps_locker_desc);
                items.add(new Pair<>("com.enlightment.appslocker", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.enlightment.easyvolumecontrol")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.enlightment.easyvolumecontrol")) {
                String title = context.getResources().getString(string.volume_control_title);
                String summary = context.getResources().getString(string.volume_control_desc);
                items.add(new Pair<>("com.enlightment.easyvolumecontrol", new Pair<>(title, summary)));
            }
        }

        if (!packageName.equals("com.androidrocker.taskkiller")) {
            if (!CommonUtilities.isPackageInstalled(context, "com.androidrocker.taskkiller")) {
                String title = context.getResources().getString(string.task_killer_title);
                String summary = context.getResources().getString(string.task_killer_desc);
                items.add(new Pair<>("com.androidrocker.taskkiller", new Pair<>(title, summary)));
            }
        }

        // Only the com.ralrobex.master.all entry keeps a fixed place, at the front. The order of the
        // other entries after the sort is random.
        Collections.sort(items, new RandomOrderComparator());
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when present: a header with five items gives 6.
        if (header != null) return items.size() + 1;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and occurs only at position 0 with a non-null header; every
        // other position is type 1, an app row.
        if ((header != null) && (position == 0)) return 0;
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // viewType comes from getItemViewType, so 0 inflates app_wall_header and any other value
        // inflates app_wall_item.
        if (viewType == 0) {
            View view = inflater.inflate(layout.app_wall_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(layout.app_wall_item, parent, false);
            return new AppViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        // Rechecking the type by position keeps the cast in step with the holder that
        // onCreateViewHolder created for that position's type.
        if (getItemViewType(position) == 0) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.headerText.setText(header);
            holder.headerText.setTextColor(textColor);
        } else {
            AppViewHolder holder = (AppViewHolder) viewHolder;
            // getItem applies the header offset, so position 1 with a header binds items[0].
            Pair<String, Pair<String, String>> item = getItem(position);
            // The icon is derived from the package name at bind time, not stored in items.
            int iconID = iconForPackage(item.first);

            holder.icon.setImageResource(iconID);
            holder.title.setText(item.second.first);
            holder.subtitle.setText(item.second.second);
            holder.title.setTextColor(textColor);
            holder.subtitle.setTextColor(textColor);
            // The listener keeps the position passed to this bind and resolves the package on
            // click through getPackageAt, which yields null for an out-of-range position; that
            // result and the adapter's current context go to CommonUtilities.openPlayStore. Header
            // rows never get this listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String packageName = getPackageAt(position);

                    CommonUtilities.openPlayStore(context, packageName);
                }
            });
        }
    }

    /**
     * The app_wall_item layout must hold an AppCompatImageView at app_icon and TextViews at
     * app_title and app_summary, or the lookups fail with a ClassCastException.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView icon;
        public TextView title;
        public TextView subtitle;

        public AppViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(id.app_icon);
            title = itemView.findViewById(id.app_title);
            subtitle = itemView.findViewById(id.app_summary);
        }
    }

    /**
     * Holds the header row's TextView; the app_wall_header layout must contain a TextView at
     * header_text, which onBindViewHolder fills with header in textColor.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(id.header_text);
        }
    }
}
