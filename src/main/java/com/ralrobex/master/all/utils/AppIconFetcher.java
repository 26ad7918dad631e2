/*
 * Supplies an app's icon to Glide as a Drawable. loadData asks the PackageManager for the icon of
 * the stored ApplicationInfo and hands it to the callback on the same thread before returning.
 * cleanup and cancel have nothing to do, since no stream or pending work outlives loadData.
 */
package com.ralrobex.master.all.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

/**
 * 获取App的图标
 */
public class AppIconFetcher implements DataFetcher<Drawable> {
    private final ApplicationInfo appInfo;
    private final Context context;

    public AppIconFetcher(Context context, ApplicationInfo appInfo) {
        this.appInfo = appInfo;
        this.context = context;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
        Drawable icon = context.getPackageManager().getApplicationIcon(appInfo);
        callback.onDataReady(icon);
    }

    @Override
    public void cleanup() {
        // Intentionally empty.
    }

    @Override
    public void cancel() {
        // Intentionally empty.
    }

    @NonNull
    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the data came from the device itself.
        return DataSource.LOCAL;
    }
}
