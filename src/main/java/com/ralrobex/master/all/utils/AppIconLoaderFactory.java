/*
 * Lets Glide turn an ApplicationInfo into a Drawable. The factory, registered in GlideModule,
 * builds an AppIconLoader, which accepts every ApplicationInfo and pairs a cache key with an
 * AppIconFetcher that reads the icon. Both the factory and the loader keep the context passed at
 * registration.
 */
package com.ralrobex.master.all.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

public class AppIconLoaderFactory implements ModelLoaderFactory<ApplicationInfo, Drawable> {
    private final Context context;

    // Constructor.
    AppIconLoaderFactory(Context context){
        this.context = context;
    }

    @NonNull
    @Override
    public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory){
        // Each build call makes a new loader, and the loaders share only the context.
        return new AppIconLoader(context);
    }

    @Override
    public void teardown() {
        // Nothing to release.
    }

    static class AppIconLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final Context context;

        // Constructor.
        public AppIconLoader(Context context){
            this.context = context;
        }

        // Indicates desire to load all ApplicationInfo objects in this builder.
        @Override
        public boolean handles(@NonNull ApplicationInfo appInfo) {
            return true;
        }

        // Return a LoadData object describing how to fetch the icon.
        @Nullable
        @Override
        public LoadData<Drawable> buildLoadData(@NonNull ApplicationInfo appInfo, int width, int height, @NonNull Options options) {
            // Width, height and options are ignored, so the icon comes at its own size. With an
            // ObjectKey, a cached icon is reused only for an ApplicationInfo equal by equals() to
            // the one that was loaded.
            return new LoadData<>(new ObjectKey(appInfo), new AppIconFetcher(context, appInfo));
        }
    }
}
