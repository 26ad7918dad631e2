/*
 * Scans external storage in the background for JPEG and HEIC photos and groups those that look
 * alike and were taken less than a day apart. A native file count sets the denominator for
 * progress. A depth-first walk then decodes each image, shrinks it to fit the screen and extracts
 * ORB features. Each image joins the first existing group whose last image matches it, pairs with
 * the most recent matching ungrouped image to start a new group, or waits in the ungrouped list.
 * The groups are returned as SimilarFileInfo lists and delivered, also on cancel, to the activity
 * held by a soft reference.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.utils.ImageUtils;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class SimilarImagesScanTask extends AsyncTask<Void, SimilarImagesScanTask.ScanProgress, List<List<SimilarImagesScanTask.SimilarFileInfo>>> {
    /**
     * Per-image record handed to the activity: path, file size in bytes, selection flag and
     * capture time in milliseconds. The Parcel constructor must read fields in the same order
     * writeToParcel writes them, and the boolean travels as 1 or 0. Natural ordering is by path
     * string.
     */
    public static class SimilarFileInfo implements Parcelable, Comparable<SimilarFileInfo> {
        private SimilarFileInfo(Parcel in) {
            path = in.readString();
            size = in.readLong();
            int selected = in.readInt();
            if (selected == 1) {
                this.selected = true;
            } else {
                this.selected = false;
            }
            date = in.readLong();
        }

        @Override
        public int compareTo(SimilarFileInfo o) {
            return path.compareTo(o.path);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeLong(size);
            dest.writeInt(selected ? 1 : 0);
            dest.writeLong(date);
        }

        public static final Parcelable.Creator<SimilarFileInfo> CREATOR = new Parcelable.Creator<SimilarFileInfo>() {
            public SimilarFileInfo createFromParcel(Parcel in) {
                return new SimilarFileInfo(in);
            }

            public SimilarFileInfo[] newArray(int size) {
                return new SimilarFileInfo[size];
            }
        };

        public String path;
        public long size;
        public boolean selected;

        public long date;

        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * Size is read from the file at creation, so it is 0 if the file no longer exists. The
         * date is the EXIF or modification time found during the scan.
         */
        SimilarFileInfo(ImageFeature feature, boolean selected) {
            this.path = feature.path;
            this.size = new File(path).length();
            this.selected = selected;
            this.date = feature.timestamp;
        }
    }

    /**
     * Held softly so a finished or recreated activity can be collected; each callback checks get()
     * for null before using it.
     */
    SoftReference<SimilarImagesCleanActivity> activityRef;
    @Override
    protected List<List<SimilarFileInfo>> doInBackground(Void... voids) {
        // The native count only sizes the progress percentage. A count of zero or less is replaced
        // with 10000, so the progress division never divides by zero.
        fileCount = NativeFileUtil.countFilesExtLimit(rootPath,".jpg|.jpeg|.heic",2);
        LogUtils.logMessage("native count:"+fileCount);
        NativeFileUtil.stopRunning();
        LogUtils.logMessage("native stop");
        if(fileCount<=0)
        {
            fileCount = 10000;
        }
        List<List<ImageFeature>> groups = new ArrayList<List<ImageFeature>>();
        // Paths waiting to be visited, each with its depth below the root. Entries are taken from
        // and pushed to the front, so the list acts as a stack.
        List<Pair<String,Integer>> paths = new ArrayList<>();
        paths.add(new Pair<>(rootPath,0));
        // Images not yet in any group, in scan order; each keeps its descriptor and keypoint
        // matrices for later comparisons.
        List<ImageFeature> allImages = new ArrayList<>();
        int count = 0;
        LogUtils.logMessage("orb1");
        // ORB descriptors are binary, so they are compared by Hamming distance. Cross-checking keeps
        // only pairs that are each other's best match, so fewer matches than descriptors can come
        // back.
        BFMatcher matcher = BFMatcher.create(Core.NORM_HAMMING,true);
        LogUtils.logMessage("orb2");
        // ORB arguments in order: 500 features, scale factor 1.2, 8 pyramid levels, edge threshold
        // 31, first level 0, WTA_K 2, Harris scoring, patch size 31 and FAST threshold 20.
        Feature2D orb = ORB.create(500,1.2f,8,31,0,
                2,
                ORB.HARRIS_SCORE,
                31,
                20);
        LogUtils.logMessage("orb3");
        // Walk the storage tree depth-first, at most three directory levels below the root
        while (paths.size()>0)
        {
            // Cancellation is checked per directory, per entry and during the ungrouped search. In
            // each case the groups built so far are still returned.
            if(isCancelled())
            {
                LogUtils.logMessage("canceled");
                break;
            }
            String currentPath = paths.get(0).first;
            int level = paths.get(0).second;
            paths.remove(0);
            File file = new File(currentPath);
            if(file.exists()&&file.isDirectory())
            {
                File[] files = file.listFiles();
                if(files==null)
                {
                    continue;
                }
                for(File currentFile:files)
                {
                    if(isCancelled())
                    {
                        break;
                    }
                    // The root is level 0 and directories are pushed only from levels 0 to 2, so
                    // the deepest files read sit three levels below the root; deeper folders are
                    // ignored.
                    if(currentFile.isDirectory()&&level<=2)
                    {
                        paths.add(0,new Pair<>(currentFile.getAbsolutePath(),level+1));
                    }
                    else if(!currentFile.isDirectory())
                    {
                        // Empty files and names without a listed extension are skipped before
                        // counting, so they do not advance progress.
                        if(currentFile.length()<=0)
                        {
                            continue;
                        }
                        if(!isImageFile(currentFile))
                        {
                            continue;
                        }
                        count++;
                        // Progress is count*100/fileCount in integer math; for example, the 50th
                        // image of 200 reports 25.
                        publishProgress(new ScanProgress(currentFile.getAbsolutePath(),count*100/fileCount));
                        // Paths that contain "thumb" after their first character are counted
                        // toward progress but never analyzed.
                        if(currentFile.getAbsolutePath().toLowerCase().lastIndexOf("thumb")>0)
                        {
                            continue;
                        }
                        LogUtils.logMessage("test1");
                        long date ;
                        try
                        {
                            // The capture time comes from EXIF DateTimeOriginal in its
                            // colon-separated form. If reading or parsing fails for any reason,
                            // HEIC files fall back to the modification time and other files are
                            // skipped.
                            ExifInterface exifInterface = new ExifInterface(currentFile.getAbsolutePath());
                            String originDate =  exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                            date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(originDate).getTime();
                        }
                        catch (Exception e)
                        {
                            if(currentFile.getName().toLowerCase().endsWith(".heic"))
                            {
                                date = currentFile.lastModified();
                            }
                            else
                            {
                                continue;
                            }
                        }
                        LogUtils.logMessage("test2");
                        Mat newMat = null;
                        try{
                            // HEIC files go through a sampled Android bitmap that is converted to
                            // a Mat and recycled once copied. Other formats are read directly as
                            // grayscale. Any decoding exception drops the file.
                            if(currentFile.getName().toLowerCase().endsWith(".heic"))
                            {
                                Bitmap bm = ImageUtils.decodeSampledBitmap(currentFile.getAbsolutePath(),1024,1024);
                                newMat = new Mat();
                                Utils.bitmapToMat(bm,newMat);
                                bm.recycle();
                            }
                            else
                            {
                                newMat = Imgcodecs.imread(currentFile.getAbsolutePath(), Imgcodecs.IMREAD_GRAYSCALE);
                            }
                        }
                        catch (Exception e)
                        {
                            newMat = null;
                        }
                        if(newMat==null)
                        {
                            continue;
                        }
                        int originWidth = newMat.width();
                        int originHeight = newMat.height();
                        int scaleWidth = originWidth;
                        int scaleHeight = originHeight;
                        int sampleSize = 1;
                        // Halve the size until the image fits the screen
                        while (scaleWidth>screenWidth || scaleHeight> screenHeight )
                        {
                            // For example, 4000x3000 on a 1080x2340 screen halves twice to
                            // 1000x750 with sampleSize 4. An image that already fits stays at
                            // sampleSize 1 and is not resized.
                            sampleSize*=2;
                            scaleWidth/=2;
                            scaleHeight/=2;
                        }
                        LogUtils.logMessage("test3");
                        if(sampleSize>1)
                        {
                            Mat newMatScale = new Mat();
                            Imgproc.resize(newMat,newMatScale,new Size(scaleWidth,scaleHeight));
                            // The original is released once the scaled copy exists, so only one
                            // full-size matrix is held at a time.
                            newMat.release();
                            newMat = newMatScale;
                        }
                        Mat descriptors = new Mat();
                        MatOfKeyPoint keyPoints = new MatOfKeyPoint();
                        // An image whose features cannot be computed is left out of every group. The
                        // decoded image is released either way; only its features are kept.
                        try
                        {
                            orb.detect(newMat, keyPoints);
                            orb.compute(newMat,keyPoints,descriptors);
                        }
                        catch (Exception e)
                        {
                            continue;
                        }
                        finally
                        {
                            newMat.release();
                        }
                        LogUtils.logMessage("test4");
                        // The descriptors and keypoints stored here are what later images are
                        // compared against.
                        ImageFeature imageFeature = new ImageFeature(currentFile.getAbsolutePath(),descriptors,keyPoints,date);
                        boolean foundGroup = false;
                        // Try to append to an existing group by comparing with its last image
                        for (List<ImageFeature> group : groups)
                        {
                            if(group.size()>0)
                            {
                                ImageFeature last = group.get(group.size()-1);
                                // Only the newest image of each group is compared, and the first
                                // group that passes both checks wins, so an image joins at most
                                // one group.
                                if(isSameDay(last,imageFeature))
                                {
                                    if(isSimilar(matcher,last.descriptors,descriptors,last.keyPoints,keyPoints))
                                    {
                                        group.add(imageFeature);
                                        foundGroup = true;
                                        break;
                                    }
                                }
                            }
                        }
                        LogUtils.logMessage("test5");
                        if(foundGroup)
                        {
                            continue;
                        }
                        else if(allImages.size()>0)
                        {
                            boolean addLastItem = false;
                            // Searching from the end tries the most recently scanned ungrouped
                            // images first. The first match is moved out of the ungrouped list
                            // into a new two-image group.
                            for(int i=allImages.size()-1;i>=0;i--)
                            {
                                if(isCancelled())
                                {
                                    break;
                                }
                                ImageFeature item = allImages.get(i);
                                if(isSameDay(item,imageFeature))
                                {
                                    if (isSimilar(matcher,item.descriptors,descriptors,item.keyPoints,keyPoints))
                                    {
                                        List<ImageFeature> newGroup = new ArrayList<>();
                                        newGroup.add(item);
                                        newGroup.add(imageFeature);
                                        allImages.remove(i);
                                        groups.add(newGroup);
                                        addLastItem = true;
                                        break;
                                    }
                                }
                            }
                            LogUtils.logMessage("test6");
                            // An image with no match anywhere stays ungrouped and can still pair
                            // with later images.
                            if(!addLastItem)
                            {
                                allImages.add(imageFeature);
                            }
                        }
                        else
                        {
                            LogUtils.logMessage("test6");
                            allImages.add(imageFeature);
                        }
                    }
                }
            }
        }
        LogUtils.logMessage("java count:"+count);
        List<List<SimilarFileInfo>> fileGroups = new ArrayList<>();
        // Each group keeps its scan order, and every image starts unselected.
        for(List<ImageFeature> group:groups)
        {
            List<SimilarFileInfo> fileGroup = new ArrayList<>();
            boolean isFirst = true;
            for(ImageFeature item:group)
            {
                if(isFirst)
                {
                    isFirst = false;
                    fileGroup.add(new SimilarFileInfo(item,false));
                }
                else
                {
                    fileGroup.add(new SimilarFileInfo(item,false));
                }
            }
            fileGroups.add(fileGroup);
        }
        return fileGroups;
    }

    /**
     * Scan-time data for one image: its path, the ORB descriptors and keypoints used for matching,
     * and the capture time in milliseconds that isSameDay compares.
     */
    static class ImageFeature
    {
        ImageFeature(String path,Mat descriptors,MatOfKeyPoint keyPoints,long timestamp)
        {
            this.path = path;
            this.descriptors = descriptors;
            this.keyPoints = keyPoints;
            this.timestamp = timestamp;
        }
        String path;
        Mat descriptors;
        MatOfKeyPoint keyPoints;
        long timestamp;
    }

    /**
     * Same day here means less than 24 hours apart, not the same calendar date: 23:00 and 01:00
     * the next day differ by 2 hours and pass, while exactly 24 hours fails because
     * 86400000/86400000 is 1. A zero timestamp on either side never matches.
     */
    private boolean isSameDay(ImageFeature feature1,ImageFeature feature2)
    {
        if(feature1.timestamp==0||feature2.timestamp==0)
        {
            return false;
        }
        long differ = feature1.timestamp>feature2.timestamp?
                feature1.timestamp-feature2.timestamp:feature2.timestamp-feature1.timestamp;
        if(differ/(3600*24*1000)>0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Case-insensitive suffix test against the extensions split in the constructor.
     */
    boolean isImageFile(File file) {
        boolean isImage = false;
        String name = file.getName().toLowerCase();
        for(String format:extensions)
        {
            if(name.endsWith(format))
            {
                isImage = true;
                break;
            }
        }
        return isImage;
    }

    /**
     * Similarity depends on the share of good matches. The cross-checked matches of A against B
     * are averaged by distance, and those at most half the average count as good. The pair is
     * similar when good matches exceed matchThreshold percent of all matches: for example, 200
     * matches averaging 40, with 70 at distance 20 or less, give 35 percent, which is similar
     * under a threshold of 30. A failed match call returns false.
     */
    private boolean isSimilar(BFMatcher matcher,Mat desA,Mat desB,MatOfKeyPoint keyA,MatOfKeyPoint keyB)
    {
        MatOfDMatch matches = new MatOfDMatch();
        try
        {
            matcher.match(desA, desB,matches);
        }
        catch (Exception e)
        {
            matches.release();
            return false;
        }

        List<DMatch> allMatches = matches.toList();
        matches.release();
        MatOfDMatch good_matches= new MatOfDMatch();
        LinkedList<DMatch> goodMatchesList = new LinkedList<DMatch>();
        double maxDist = 0;
        double minDist = 100;
        double sum=0;
        int num = 0;
        // Only the first desB.rows() matches enter the average and the good-match filter.
        for(int i=0;i<desB.rows()&&i<allMatches.size();i++){
            double dist = allMatches.get(i).distance;
            num++;
            sum+=dist;
            if( dist < minDist )
                minDist = dist;
            if( dist > maxDist )
                maxDist = dist;
        }
        double averageDist=sum/num;
        // Keep only matches at most half the average distance
        for(int i = 0; i < desB.rows()&&i<allMatches.size(); i++)
        {
            if(allMatches.get(i).distance <= 0.5*averageDist)
            {
                goodMatchesList.addLast(allMatches.get(i));
            }
        }
        good_matches.fromList(goodMatchesList);
        LinkedList<Point> objList=new LinkedList<Point>();
        LinkedList<Point> sceneList=new LinkedList<Point>();
        MatOfPoint2f objMatOfPoint2f =new MatOfPoint2f();
        MatOfPoint2f scnMatOfPoint2f =new MatOfPoint2f();
        List<KeyPoint> trainList = keyB.toList();
        List<KeyPoint> queryList = keyA.toList();
        for(int i=0;i<goodMatchesList.size();i++){
            objList.addLast(trainList.get(goodMatchesList.get(i).trainIdx).pt);
            sceneList.addLast(queryList.get(goodMatchesList.get(i).queryIdx).pt);
        }
        objMatOfPoint2f.fromList(objList);
        scnMatOfPoint2f.fromList(sceneList);
        // The per-comparison matrices are freed here, not left for the garbage collector.
        good_matches.release();
        objMatOfPoint2f.release();
        scnMatOfPoint2f.release();

        int goodlen = goodMatchesList.size();
        int dmatLen = allMatches.size();
        // An empty match list returns false here, so the percentage is never divided by zero.
        if(dmatLen>0)
        {
            float percent = 100.0f*goodlen/dmatLen;
            return percent>matchThreshold;
        }
        return false;
    }

    /**
     * Percentage of good matches a pair must exceed, read from AppPrefs at construction.
     */
    float matchThreshold;
    int fileCount;
    String rootPath;
    private String[] extensions;
    /**
     * Decoded images are halved until they fit within these pixel sizes.
     */
    int screenWidth;
    int screenHeight;
    /**
     * One progress report: the file just counted and the percentage computed from the native
     * count.
     */
    public static class ScanProgress
    {
        public ScanProgress(String path,int percent)
        {
            this.path = path;
            this.percent = percent;
        }
        public String path;
        public int percent;
    }
    public SimilarImagesScanTask(SimilarImagesCleanActivity activity)
    {
        activityRef = new SoftReference<>(activity);
        fileCount = 0;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        matchThreshold = AppPrefs.getSimilarImagesThreshold(activity);
        // The pipe is escaped because split takes a regex; this gives the three extensions .jpg,
        // .jpeg and .heic.
        extensions = ".jpg|.jpeg|.heic".split("\\|");
    }

    @Override
    protected void onCancelled(List<List<SimilarFileInfo>> lists) {
        super.onCancelled(lists);
        NativeFileUtil.stopRunning();
        if(lists!=null&&lists.size()>0)
        {
            onPostExecute(lists);
        }
        else
        {
            SimilarImagesCleanActivity activity = activityRef.get();
            if(activity!=null)
            {
                activity.showScanResult(null);
            }
        }

    }

    @Override
    protected void onPostExecute(List<List<SimilarFileInfo>> lists) {
        super.onPostExecute(lists);
        SimilarImagesCleanActivity activity = activityRef.get();
        if(activity!=null)
        {
            activity.showScanResult(lists);
        }
    }

    @Override
    protected void onProgressUpdate(ScanProgress... values) {
        super.onProgressUpdate(values);
        SimilarImagesCleanActivity activity = activityRef.get();
        // Only the first value is used, since each publishProgress call passes one.
        ScanProgress progress = values[0];
        if(progress!=null&&activity!=null)
        {
            activity.onScanProgress(progress.path,progress.percent);
        }
        else
        {
            LogUtils.logMessage("??");
        }
    }

    /**
     * Points callbacks at a new activity instance. Passing null clears the old reference and
     * stores a soft reference to null, so later callbacks skip the activity.
     */
    public void attachActivity(SimilarImagesCleanActivity activity)
    {
        if(activity==null)
        {
            activityRef.clear();
        }
        activityRef =new SoftReference<>(activity);
    }
}
