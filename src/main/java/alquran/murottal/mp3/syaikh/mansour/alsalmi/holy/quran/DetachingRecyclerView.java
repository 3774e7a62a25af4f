/*
 * A RecyclerView that lets go of its adapter each time it is removed from the window, so a
 * detached list stops holding its adapter and item views.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    // Constructors
    // ============

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors pass straight to RecyclerView so the view can be built in code or inflated
     * from layout XML.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Public methods
    // ==============

    /*
     * Drops the adapter once detached, removing and recycling the existing views.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }

}
