/*
 * Holds one SimilarImagesCleanActivity instance, fixed when constructed.
 */
package com.ralrobex.master.all.similarimagescleaner;

class ActivityRef {
    final SimilarImagesCleanActivity activity;

    ActivityRef(SimilarImagesCleanActivity activity) {
        this.activity = activity;
    }
}
