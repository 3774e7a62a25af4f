/*
 * A Glide module that sets app-wide loading options, asking Glide to prefer ARGB_8888 when
 * decoding images and registering no extra components.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    // Public methods
    // ==============

    /*
     * Decodes images in full ARGB_8888 quality.
     */
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The empty body keeps Glide's default loaders and decoders.
     */
    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }

}
