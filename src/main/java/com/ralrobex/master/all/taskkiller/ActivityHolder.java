/*
 * Holds a fixed reference to a TaskKillerActivity given at construction.
 */
package com.ralrobex.master.all.taskkiller;

class ActivityHolder {
    final TaskKillerActivity activity;

    ActivityHolder(TaskKillerActivity activity) {
        this.activity = activity;
    }
}
