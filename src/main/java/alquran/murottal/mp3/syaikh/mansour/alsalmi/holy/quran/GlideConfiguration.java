package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    // Public methods
    // ==============

    /*
     * Decodes images in full ARGB_8888 quality.
     */
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 stores four bytes per pixel, twice RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
