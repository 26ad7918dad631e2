// Small working replacement for OpenCV's Android loader callback interface
// (org.opencv.android.LoaderCallbackInterface), written for this project.
package org.opencv.android;

/**
 * OpenCV declares more status codes.
 */
public interface LoaderCallbackInterface {
    /** OpenCV initialization finished successfully. */
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
