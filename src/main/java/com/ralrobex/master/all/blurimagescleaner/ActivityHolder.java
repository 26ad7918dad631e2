/*
 * Holds a final reference to a BlurImagesCleanActivity, set once.
 */
package com.ralrobex.master.all.blurimagescleaner;

class ActivityHolder {
    final BlurImagesCleanActivity activity;

    //持有活动页面引用
    ActivityHolder(BlurImagesCleanActivity activity) {
        this.activity = activity;
    }
}
