/*
 * A Glide app module that registers the ApplicationInfo-to-Drawable loader, so loading an
 * ApplicationInfo yields that app's icon.
 */
package com.ralrobex.master.all.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public class GlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places this loader after any loaders already registered for these types.
        registry.append(ApplicationInfo.class, Drawable.class, new AppIconLoaderFactory(context));
    }

}
