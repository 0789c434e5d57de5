/*
 * Sets the app-wide default Glide request options: bitmaps are decoded preferring ARGB_8888, and
 * the hardware bitmap config is disallowed. Glide finds this @GlideModule class and applies these
 * defaults to every request unless a request overrides them.
 */
package in.soldadex.cilory.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide module that decodes images as ARGB_8888 and disallows hardware bitmaps by default.
 */
@GlideModule
public class GlideConfiguration extends AppGlideModule {
    @Override public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(
                new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
        );
    }
}
