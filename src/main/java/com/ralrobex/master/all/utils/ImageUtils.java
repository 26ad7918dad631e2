/*
 * Static helpers for images, sizes and app settings. decodeSampledBitmap reads only an image
 * file's bounds, picks a power-of-two sample size with calculateInSampleSize, and then decodes
 * again at that size. formatSize turns byte counts into text, the divider helpers attach list
 * dividers to a RecyclerView, and openAppSettings opens a package's system details screen.
 */
package com.ralrobex.master.all.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;
import com.rennovan.commonresource.widget.decoration.DividerItemDecoration;

public class ImageUtils {

    /**
     * 计算缩放的采样大小
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // 读取图片长款
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;

        // Returns 1 unless the image exceeds a limit; the loop doubles the size while half of each
        // dimension, divided by it, still meets both limits. For example, 4000x3000 with limits of
        // 1000x1000 gives halves of 2000 and 1500. At a size of 1 both meet the limits, so it
        // becomes 2. At 2 the height gives 750, the loop stops, and the decode is 2000x1500.
        if (height > maxHeight || width > maxWidth) {
            int heightRatio = height / 2;
            int widthRatio = width / 2;

            while ((heightRatio / sampleSize) >= maxHeight && (widthRatio / sampleSize) >= maxWidth) {
                sampleSize *= 2;
            }

        }

        return sampleSize;
    }

    /**
     * 压缩当前bitmap的大小
     *
     * @param file  文件路径
     * @param maxWidth  最大压缩宽度
     * @param maxHeight 最大压缩高度
     */
    public static Bitmap decodeSampledBitmap(String file, int maxWidth, int maxHeight) {
        // 解码bitmap的尺寸
        BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
        tmpOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels. For an unreadable file they are left negative, the sample size stays 1 and the
        // second decode returns null.
        BitmapFactory.decodeFile(file, tmpOptions);

        tmpOptions.inSampleSize = calculateInSampleSize(tmpOptions, maxWidth, maxHeight);

        // 按照计算的采样大小拿到压缩后的图片
        tmpOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, tmpOptions);
    }

    /**
     * 将大小转化为带单位的字符串
     *
     * @param size 内存尺寸，默认单位为字节
     */
    public static String formatSize(long size) {
        double gogaByte = 1024 * 1024 * 1024;
        double megaByte = 1024 * 1024;
        double kiloByte = 1024;

        // The thresholds are powers of 1024; for example, 1536 gives 1.50KB and 500 gives 500B.
        // String.format uses the default locale, so the decimal mark may be a comma.
        if (size / gogaByte >= 1) {
            return String.format("%.2fGB", (float) (size / gogaByte));
        } else if (size / megaByte >= 1) {
            return String.format("%.2fMB", (float) (size / megaByte));
        } else if (size / kiloByte >= 1) {
            return String.format("%.2fKB", (float) (size / kiloByte));
        } else {
            return String.format("%dB", size);
        }
    }

    /**
     * Builds an intent that opens the details screen of the given package
     */
    private static Intent createAppSettingsIntent(String packageName) {
        Intent intent = null;
        // Chooses the settings intent by API level. Every branch adds FLAG_ACTIVITY_NEW_TASK, so
        // the intent can be started from a context that is not an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName",
                    packageName);
        }

        return intent;
    }

    public static void addDividerDecoration(Context context, RecyclerView recyclerView) {
        DividerItemDecoration divider = new DividerItemDecoration(context,
                1);
        divider.setDrawable(context.getResources().getDrawable(R.drawable.list_divider));
        // Each call adds another decoration, so calling this twice on one list draws the dividers
        // twice.
        recyclerView.addItemDecoration(divider);
    }

    public static void addThickDivider(Context context, RecyclerView recyclerView) {
        DividerItemDecoration divider = new DividerItemDecoration(context,
                1);
        divider.setDrawable(context.getResources().getDrawable(R.drawable.list_divider));
        divider.setHeaderDrawable(context.getResources().getDrawable(R.drawable.list_divider));
        divider.setFooterDrawable(context.getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(divider);
    }

    public static void openAppSettings(Context context, String packageName) {
        // Any Throwable, such as there being no activity to handle the intent, is swallowed, so on
        // failure the call does nothing.
        try {
            Intent intent = createAppSettingsIntent(packageName);
            context.startActivity(intent);
        } catch (final Throwable ignored) {
        }
    }
}
