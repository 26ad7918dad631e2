/*
 * Holds one fixed reference to a BigFilesCleanActivity instance.
 */
package com.ralrobex.master.all.bigfilescleaner;

class ActivityRef {
    final BigFilesCleanActivity activity;
    ActivityRef(BigFilesCleanActivity activity) {
        this.activity = activity;
    }
}
