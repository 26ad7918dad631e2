// Small working replacement for OpenCV's Android loader callback (org.opencv.android.BaseLoaderCallback),
// written for this project.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    /** Default handling: anything but SUCCESS is logged as a failed OpenCV initialization. */
    @Override
    public void onManagerConnected(int status) {
        // Only logs; OpenCV's version shows a dialog closing the activity.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV initialization failed, status " + status);
        }
    }
}
