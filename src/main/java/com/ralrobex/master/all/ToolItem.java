/*
 * Holds one home-screen tool entry: the feature it opens, plus drawable and string resource ids
 * used to draw its row.
 */
package com.ralrobex.master.all;

public class ToolItem {

  public enum ToolType {
    JUNK_CLEANER,
    MEMORY_BOOSTER,
    DUPPLICATED_FILES_CLEANER,
    SIMILAR_IMAGES_CLEANER,
    BLUR_IMAGES_CLEANER,
    BIG_FILES_CLEANER,
    APPS_MGR
  }

  ToolType type;
  int iconRes, titleRes;

  public ToolItem(ToolType type, int iconRes, int titleRes) {
    this.type = type;
    this.iconRes = iconRes;
    this.titleRes = titleRes;
  }
}
