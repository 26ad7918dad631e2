/*
 * Holds a fixed reference to one DuplicatedFilesCleanActivity, set once when constructed.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

class ActivityHolder {
    final DuplicatedFilesCleanActivity activity;

    ActivityHolder(DuplicatedFilesCleanActivity duplicatedFilesCleanActivity) {
        this.activity = duplicatedFilesCleanActivity;
    }
}
