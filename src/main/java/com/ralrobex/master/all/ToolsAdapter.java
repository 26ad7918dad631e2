/*
 * Lists the home-screen tools in a RecyclerView and launches the chosen one on behalf of
 * MainActivity. The constructor fills a fixed list of seven ToolItems, and list order is on-screen
 * order. Binding attaches a click listener that routes through openTool, which checks usage access
 * and storage permission on the activity before starting the matching screen. For five of the
 * tools it first records the open time in AppPrefs, restarting that tool's prompt cooldown.
 */
package com.ralrobex.master.all;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.appsmgr.AppsMgrActivity;
import com.ralrobex.master.all.bigfilescleaner.BigFilesCleanActivity;
import com.ralrobex.master.all.blurimagescleaner.BlurImagesCleanActivity;
import com.ralrobex.master.all.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.ralrobex.master.all.similarimagescleaner.SimilarImagesCleanActivity;
import com.ralrobex.master.all.taskkiller.TaskKillerActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ToolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  List<ToolItem> items;
  /**
   * A soft reference keeps the adapter from holding the activity alive. Each use fetches the
   * activity and returns early when the reference has been cleared.
   */
  SoftReference<MainActivity> activityRef;

  public ToolsAdapter(MainActivity activity) {
    activityRef = new SoftReference<>(activity);
    items = new ArrayList<>();
    // List order, not enum order, decides position: the junk cleaner is position 0 and the blur
    // images cleaner is last, at position 6.
    items.add(new ToolItem(ToolItem.ToolType.JUNK_CLEANER, R.drawable.ic_home_tool_junk_clean, R.string.home_tool_clean_junk));
    items.add(new ToolItem(ToolItem.ToolType.MEMORY_BOOSTER, R.drawable.ic_home_tool_memory_booster, R.string.memory_booster));
    items.add(new ToolItem(ToolItem.ToolType.APPS_MGR, R.drawable.ic_home_tool_apps_mgr, R.string.apps_mgr));
    items.add(new ToolItem(ToolItem.ToolType.BIG_FILES_CLEANER, R.drawable.ic_home_tool_big_files_cleaner, R.string.big_files_clean_title));
    items.add(new ToolItem(ToolItem.ToolType.SIMILAR_IMAGES_CLEANER, R.drawable.ic_home_tool_similar_images_cleaner, R.string.similar_images_cleaner));
    items.add(new ToolItem(ToolItem.ToolType.DUPPLICATED_FILES_CLEANER, R.drawable.ic_home_tool_dup_files_cleaner, R.string.dupplicated_files_cleaner));
    items.add(new ToolItem(ToolItem.ToolType.BLUR_IMAGES_CLEANER, R.drawable.ic_home_tool_blur_images_cleaner, R.string.blurry_images_clean_title));
  }

  private void onItemClick(ToolItem item, View view) {
    openTool(item.type);
  }

  void openTool(ToolItem.ToolType toolType) {
    MainActivity activity = activityRef.get();
    if (activity == null)
      return;

    // The checks run in order and each returns early on failure. A tool starts only when the
    // activity is alive, checkUsageAccess passes, and then checkStoragePermission passes.
    if (!activity.checkUsageAccess())
      return;

    if (!activity.checkStoragePermission())
      return;

    Intent intent;
    switch (toolType) {
      case JUNK_CLEANER: {
        // Junk cleaning is handed back to the activity, and no timestamp is stored here.
        activity.startJunkClean();
        break;
      }
      case MEMORY_BOOSTER: {
        // No boost time is stored here, so the boost prompt checks in AppPrefs are not reset by
        // opening this screen.
        intent = new Intent(activity, TaskKillerActivity.class);
        activity.startActivity(intent);
        break;
      }
      case APPS_MGR: {
        // Stamping the time before launch makes shouldPromptAppsAnalyze return false for the next
        // 7 days.
        AppPrefs.setLastAppsAnalyzeTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, AppsMgrActivity.class);
        activity.startActivity(intent);
        break;
      }
      case SIMILAR_IMAGES_CLEANER: {
        // This restarts the 7-day window of shouldPromptSimilarImagesClean.
        AppPrefs.setLastSimilarImagesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, SimilarImagesCleanActivity.class);
        activity.startActivity(intent);
        break;
      }
      case DUPPLICATED_FILES_CLEANER: {
        // This restarts the 24-hour window of shouldPromptDuplicatedFilesClean.
        AppPrefs.setLastDuplicatedFilesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, DuplicatedFilesCleanActivity.class);
        activity.startActivity(intent);
        break;
      }
      case BLUR_IMAGES_CLEANER: {
        // This restarts the 7-hour window of shouldPromptBlurryImagesClean.
        AppPrefs.setLastBlurryImagesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, BlurImagesCleanActivity.class);
        activity.startActivity(intent);
        break;
      }
      case BIG_FILES_CLEANER: {
        // This restarts the 3-day window of shouldPromptBigFilesClean.
        AppPrefs.setLastBigFilesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, BigFilesCleanActivity.class);
        activity.startActivity(intent);
        break;
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ToolItem item = items.get(position);
    // The cast holds because onCreateViewHolder builds only ToolViewHolder instances.
    ToolViewHolder toolHolder = (ToolViewHolder) holder;
    // The listener captures this position's item and is replaced on every rebind, so a recycled
    // row opens the tool it currently shows.
    holder.itemView.setOnClickListener(v -> onItemClick(item, v));
    toolHolder.icon.setImageResource(item.iconRes);
    toolHolder.title.setText(item.titleRes);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    MainActivity activity = activityRef.get();
    if (activity == null)
      return null;
    // Inflates with the activity as the layout context. attachToRoot is false because RecyclerView
    // attaches the row itself.
    View itemView = LayoutInflater.from(activity).inflate(R.layout.item_tool, parent, false);
    return new ToolViewHolder(itemView);
  }

  /**
   * Looks up the icon and title views once per inflated row, so later binds reuse them instead of
   * searching the view tree again.
   */
  static class ToolViewHolder extends RecyclerView.ViewHolder {

    AppCompatImageView icon;
    TextView title;

    ToolViewHolder(View view) {
      super(view);
      icon = view.findViewById(R.id.icon);
      title = view.findViewById(R.id.title);
    }
  }
}
