package in.soldadex.cilory.util;

import android.content.Context;

import com.bumptech.glide.d_2;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.o.a_2;
import com.bumptech.glide.q.h;

/**
 * Glide module that decodes images as ARGB_8888 and disallows hardware bitmaps by default.
 */
public class GlideConfiguration extends a_2 {
    /**
     * Applied once when the singleton is built, so these defaults reach every request unless a
     * request overrides them.
     */
    @Override public void applyOptions(Context context, d_2 builder) {
        builder.c(
                new h()
                        .format(b_2.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
        );
    }
}
