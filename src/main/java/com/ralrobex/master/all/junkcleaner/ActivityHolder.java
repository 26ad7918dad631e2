/*
 * Holds one final reference to a JunkCleanActivity, set once at construction.
 */
package com.ralrobex.master.all.junkcleaner;

class ActivityHolder {
    final JunkCleanActivity activity;

    ActivityHolder(JunkCleanActivity activity){
        this.activity = activity;
    }
}
