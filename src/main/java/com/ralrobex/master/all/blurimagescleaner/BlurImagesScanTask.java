/*
 * Finds blurry photos under external storage on a background thread. doInBackground walks
 * directories up to two levels below the storage root. For each non-empty .jpg, .jpeg or .heic
 * file whose path lacks "thumb", it decodes the image, shrinks it with resizeToFit and scores its
 * sharpness with laplacianVariance, keeping the files that score above zero but below the user's
 * cutoff as BlurFileInfo entries. Progress is reported as a share of a count taken first from
 * NativeFileUtil, and results reach onScanResultsReady.
 */
package com.ralrobex.master.all.blurimagescleaner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.utils.ImageUtils;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class BlurImagesScanTask extends AsyncTask<Void, BlurImagesScanTask.ProgressInfo, List<BlurImagesScanTask.BlurFileInfo>> {
    /**
     * Passed as-is to the native counter; the constructor splits it on the bar into the suffixes
     * that isImageFile checks.
     */
    private static final String IMAGE_EXTENSIONS = ".jpg|.jpeg|.heic";

    SoftReference<BlurImagesCleanActivity> activityRef;
    String rootPath;
    private String[] extensions;
    /**
     * Expected number of images, used only as the divisor for progress percentages.
     */
    int fileCount;
    /**
     * Screen size read from the activity's display metrics; resizeToFit shrinks images until they
     * fit within it.
     */
    int screenHeight;
    int screenWidth;

    public BlurImagesScanTask(BlurImagesCleanActivity blurImagesCleanActivity) {
        this.activityRef = new SoftReference<>(blurImagesCleanActivity);
        this.fileCount = 0;
        this.screenWidth = blurImagesCleanActivity.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = blurImagesCleanActivity.getResources().getDisplayMetrics().heightPixels;
        this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.extensions = IMAGE_EXTENSIONS.split("\\|");
    }

    public static class ProgressInfo {
        public String path;
        public int percent;

        public ProgressInfo(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }

    // Variance of the Laplacian of the grayscale image; low values mean a blurry image
    double laplacianVariance(Mat mat) {
        if (mat.empty()) {
            return 0.0d;
        }
        Mat laplacian = new Mat();
        Mat gray = new Mat();
        // This is the 4-neighbour Laplacian. Its weights sum to zero, so a flat area gives 0 and
        // edges give strong responses, and a uniform image scores 0, which doInBackground
        // excludes.
        Mat kernel = new Mat(3, 3, CvType.CV_32F);
        kernel.put(0, 0, 0.0d);
        kernel.put(0, 1, -1.0d);
        kernel.put(0, 2, 0.0d);
        kernel.put(1, 0, -1.0d);
        kernel.put(1, 1, 4.0d);
        kernel.put(1, 2, -1.0d);
        kernel.put(2, 0, 0.0d);
        kernel.put(2, 1, -1.0d);
        kernel.put(2, 2, 0.0d);
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        // A 64-bit float output keeps negative and large responses, which 8-bit would clip.
        Imgproc.filter2D(gray, laplacian, CvType.CV_64F, kernel);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stdDev);
        double stdDevValue = stdDev.get(0, 0)[0];
        // The native buffers are freed here, not left for the garbage collector.
        laplacian.release();
        gray.release();
        kernel.release();
        mean.release();
        stdDev.release();
        // Squares the standard deviation to get the variance; a deviation of 12 gives 144.
        return Math.pow(stdDevValue, 2.0d);
    }

    @Override
    protected List<BlurFileInfo> doInBackground(Void... voids) {
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        if (blurImagesCleanActivity == null) {
            // Without an activity there is no preference to read, and onPostExecute does not
            // deliver a null result.
            return null;
        }
        // Scales the stored preference by 10, so a stored 5 gives a cutoff of 50.
        float blurImagesThreshold = AppPrefs.getBlurImagesThreshold(blurImagesCleanActivity) * 10.0f;
        this.fileCount = NativeFileUtil.countFilesExtLimit(this.rootPath, IMAGE_EXTENSIONS, 2);
        NativeFileUtil.stopRunning();
        LogUtils.logMessage("native count:" + this.fileCount);
        // A count of zero or less becomes 10000, so the percentage never divides by zero.
        if (this.fileCount <= 0) {
            this.fileCount = 10000;
        }
        ArrayList<BlurFileInfo> blurFiles = new ArrayList<>();
        // Directories still to visit, paired with their depth below the root
        ArrayList<Pair<String, Integer>> pendingDirs = new ArrayList<>();
        pendingDirs.add(new Pair<>(this.rootPath, 0));
        int imageCount = 0;
        // pendingDirs works as a stack: directories are inserted and taken at index 0, so the most
        // recently found directory is visited next, depth first.
        while (pendingDirs.size() > 0) {
            LogUtils.logMessage("test1");
            // Cancellation is checked before each directory and each child, so the walk stops soon
            // and returns whatever blurFiles holds.
            if (isCancelled()) {
                break;
            }
            String dirPath = pendingDirs.get(0).first;
            int depth = pendingDirs.get(0).second;
            pendingDirs.remove(0);
            File dir = new File(dirPath);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, and such a
                    // directory is skipped.
                    File[] children = dir.listFiles();
                    if (children == null) {
                        continue;
                    } else {
                        for (File child : children) {
                            if (isCancelled()) {
                                break;
                            }
                            // Directories are queued only while the parent's depth is below 2.
                            // With the root at 0, Pictures at 1 and Pictures/Trip at 2, files in
                            // Trip are scanned, but Trip's subdirectories are not queued and fail
                            // the file test below, so they are ignored.
                            if (!child.isDirectory() || depth >= 2) {
                                if (!child.isDirectory() && child.length() > 0 && isImageFile(child)) {
                                    // Every matching image counts toward progress, including
                                    // thumbnails and files that later fail to decode.
                                    imageCount++;
                                    publishProgress(new ProgressInfo(child.getAbsolutePath(), (imageCount * 100) / this.fileCount));
                                    // The path starts with a slash, so a path containing "thumb"
                                    // anywhere, in any case, is left out of the analysis.
                                    if (child.getAbsolutePath().toLowerCase().lastIndexOf("thumb") > 0) {
                                        continue;
                                    } else {
                                        LogUtils.logMessage("test2");
                                        Mat mat;
                                        try {
                                            if (child.getName().toLowerCase().endsWith(".heic")) {
                                                // A HEIC file goes through ImageUtils with 1024 by
                                                // 1024 limits into a Bitmap, which is recycled once
                                                // its pixels are copied into the Mat.
                                                Bitmap bitmap = ImageUtils.decodeSampledBitmap(child.getAbsolutePath(), 1024, 1024);
                                                mat = new Mat();
                                                Utils.bitmapToMat(bitmap, mat);
                                                bitmap.recycle();
                                            } else {
                                                mat = Imgcodecs.imread(child.getAbsolutePath(), Imgcodecs.IMREAD_COLOR);
                                            }
                                            if (mat == null) {
                                                continue;
                                            }
                                        } catch (Exception e) {
                                            // A decoding error skips this file without ending the
                                            // scan.
                                            continue;
                                        }
                                        LogUtils.logMessage("test3");
                                        // When OpenCV cannot read a file it returns an empty Mat;
                                        // its zero size passes through resizeToFit unchanged, and
                                        // laplacianVariance returns 0 for it.
                                        mat = resizeToFit(mat);
                                        double laplacianVariance = laplacianVariance(mat);
                                        // The Mat is released right after scoring, so native
                                        // memory does not build up over many images.
                                        mat.release();
                                        // Zero, from empty or uniform images, is excluded.
                                        if (laplacianVariance < blurImagesThreshold && laplacianVariance > 0.0d) {
                                            // New entries start unselected.
                                            blurFiles.add(new BlurFileInfo(child.getAbsolutePath(), child.length(), child.lastModified(), false));
                                        }
                                    }
                                }
                            } else {
                                pendingDirs.add(0, new Pair<>(child.getAbsolutePath(), depth + 1));
                            }
                        }
                    }
                }
            }
        }
        LogUtils.logMessage("java count:" + imageCount);
        return blurFiles;
    }

    boolean isImageFile(File file) {
        String name = file.getName().toLowerCase();
        for (String extension : this.extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the native counter too. A non-empty partial list is delivered exactly as a finished
     * scan would be; otherwise the activity gets null.
     */
    @Override
    protected void onCancelled(List<BlurFileInfo> list) {
        super.onCancelled(list);
        NativeFileUtil.stopRunning();
        if (list == null || list.size() <= 0) {
            BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
            if (blurImagesCleanActivity != null) {
                blurImagesCleanActivity.onScanResultsReady(null);
            }
            return;
        }
        onPostExecute(list);
    }

    /**
     * Nothing is delivered when the activity is gone or the list is null.
     */
    @Override
    protected void onPostExecute(List<BlurFileInfo> list) {
        super.onPostExecute(list);
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        if (!(blurImagesCleanActivity == null || list == null)) {
            blurImagesCleanActivity.onScanResultsReady(list);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressInfo... values) {
        super.onProgressUpdate(values);
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        // Only the first value of a batch is used.
        ProgressInfo progressInfo = values[0];
        if (!(progressInfo == null || blurImagesCleanActivity == null)) {
            blurImagesCleanActivity.onScanProgress(progressInfo.path, progressInfo.percent);
        }
    }

    // Halves the image until it fits within the screen size
    Mat resizeToFit(Mat mat) {
        int width = mat.width();
        int height = mat.height();
        int scale = 1;
        // Both sides halve together, which keeps the aspect ratio up to integer truncation. For
        // example, 4000x3000 on a 1080x1920 screen becomes 2000x1500, then 1000x750 (scale 4). An
        // image that already fits is returned as the same Mat; a resized one releases the original.
        while (width > this.screenWidth || height > this.screenHeight) {
            scale *= 2;
            width /= 2;
            height /= 2;
        }
        if (scale > 1) {
            Mat resized = new Mat();
            Imgproc.resize(mat, resized, new Size(width, height));
            mat.release();
            mat = resized;
        }
        return mat;
    }

    /**
     * Passing null leaves a reference to nothing, so later callbacks skip the activity.
     */
    public void setActivity(BlurImagesCleanActivity blurImagesCleanActivity) {
        if (blurImagesCleanActivity == null) {
            this.activityRef.clear();
        }
        this.activityRef = new SoftReference<>(blurImagesCleanActivity);
    }

    /**
     * One found image with its path, size, modification time and selection flag. compareTo orders
     * entries by path, while the adapter sorts them by lastModified.
     */
    public static class BlurFileInfo implements Parcelable, Comparable<BlurFileInfo> {
        public static final Creator<BlurFileInfo> CREATOR = new Creator<BlurFileInfo>() {
            @Override
            public BlurFileInfo createFromParcel(Parcel parcel) {
                return new BlurFileInfo(parcel);
            }

            @Override
            public BlurFileInfo[] newArray(int size) {
                return new BlurFileInfo[size];
            }
        };
        public long lastModified;
        public String path;
        public boolean selected;
        public long size;

        BlurFileInfo(String path, long size, long lastModified, boolean selected) {
            this.path = path;
            // size comes from the file's current length on disk.
            this.size = new File(path).length();
            this.selected = selected;
            this.lastModified = lastModified;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: path, size, selected as 1 or 0,
         * then lastModified, so the two must change together.
         */
        private BlurFileInfo(Parcel parcel) {
            this.path = parcel.readString();
            this.size = parcel.readLong();
            this.selected = parcel.readInt() == 1;
            this.lastModified = parcel.readLong();
        }

        @Override
        public int compareTo(BlurFileInfo blurFileInfo) {
            return this.path.compareTo(blurFileInfo.path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.path);
            parcel.writeLong(this.size);
            parcel.writeInt(this.selected ? 1 : 0);
            parcel.writeLong(this.lastModified);
        }
    }
}
