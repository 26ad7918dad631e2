// Small working replacement for OpenCV's Android loader (org.opencv.android.OpenCVLoader),
// written for this project: it loads the native OpenCV that org.bytedeco:opencv ships.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    /** Loads the native library behind org.opencv.*; false if it cannot be loaded. */
    public static boolean initDebug() {
        try {
            // Loads via JavaCPP; OpenCV's own calls System.loadLibrary instead.
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
