package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's intrinsic aspect ratio along the axes flagged in
 * its attributes. The available space can first be capped by a fraction of a chosen ancestor's
 * size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs ) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		
		// Defaults are no axes, no ancestor (-1) and ratios of 1.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The axis flags: bit 1 = width, bit 2 = height
		matchWidth = ((a.getInt( R.styleable.AspectRatioImageView_fitAxes, 0)&1) == 1);
		matchHeight = ((a.getInt( R.styleable.AspectRatioImageView_fitAxes, 0)&2) == 2);
		parentId = a.getResourceId( R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1f );
		heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1f );
		
		// The typed array must not be read after recycling, which is why every field is copied out
		// first.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Sizes here exclude padding. Padding is added back when the final spec sizes are built.
		double adjWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double adjHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// The ancestor cap applies only when an ancestor id is set and a ratio differs from 1. If
		// no ancestor has that id, the spec sizes stand.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View p = (View) getParent();
			
			while (p != null) {
				if (p.getId() == parentId) {
					ViewGroup.LayoutParams params = p.getLayoutParams();
					
					double newAdjWidth, newAdjHeight;
					
					if (params != null) {
						
						// A fixed layout size (> 0) wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the ancestor's last measured size, which
						// is 0 before its first measure.
						if (params.width > 0) {
							newAdjWidth = params.width;
						} else {
							newAdjWidth = p.getMeasuredWidth();
						}
						// Example: ancestor 1000 px wide, ratio 0.5, padding 20 gives a cap of
						// 480.
						newAdjWidth = newAdjWidth * widthRatio - horizontalPadding;
						
						if (params.height > 0) {
							newAdjHeight = params.height;
						} else {
							newAdjHeight = p.getMeasuredHeight();
						}
						
						newAdjHeight = newAdjHeight * heightRatio - verticalPadding;
						
						// The cap can only shrink the space, and is ignored when it is not
						// positive.
						if ((newAdjWidth > 0) && (adjWidth > newAdjWidth)) {
							adjWidth = newAdjWidth;
						}
						
						if ((newAdjHeight > 0) && (adjHeight > newAdjHeight)) {
							adjHeight = newAdjHeight;
						}
					}
					break;
				}
				p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		
		// If no drawable is set, don't bother with the extra logic to adjust width or height.
		if (d != null) {
			if (matchWidth && matchHeight) {
				// Both width and height must match and aspect ratio must be preserved.
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, which leads to the default
				// measure.
				if ((dWidth > 0) && (dHeight > 0)) {
					double sWidth, sHeight;

					// Compute both ratios and take the min of the two so that the image fits in the available space.
					sWidth = Math.abs(adjWidth / dWidth);
					sHeight = Math.abs(adjHeight / dHeight);

					// Example: space 400x300, drawable 200x100 gives scales 2 and 3, so 2 is used
					// and the content is 400x200.
					double scale = Math.min(sWidth, sHeight);

					dWidth *= scale;
					dHeight *= scale;

					// EXACTLY makes super.onMeasure keep the computed sizes instead of reapplying
					// the drawable's own size.
					widthSpecMode = MeasureSpec.EXACTLY;
					heightSpecMode = MeasureSpec.EXACTLY; // since image is constrained exactly in both

					// The +0.5 thing is because conversion to int from double truncates. That is, (int) 0.99999 = 0, not
					// 1. Adding 1/2 sort of fixes this.
					widthSpecSize = (int) (dWidth + 0.5) + horizontalPadding;
					heightSpecSize = (int) (dHeight + 0.5) + verticalPadding;

				} else {
					// If we don't have everything we need, just use default Measure.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else if (matchWidth) {
				// Scale the height by the ratio of the given width to the image width; the width spec is kept.

				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0) {
					double dHeight = d.getIntrinsicHeight();

					// Example: width 300, drawable 600x400 gives height 200. A width spec of size
					// 0 gives height 0 plus padding.
					dHeight = adjWidth * dHeight / dWidth;

					heightSpecMode = MeasureSpec.EXACTLY;
					heightSpecSize = (int) (dHeight + 0.5) + verticalPadding;

				} else {
					// If we don't have everything we need, just use default Measure.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchHeight) {
				// Scale the width by the ratio of the given height to the image height; the height spec is kept.

				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0) {
					double dWidth = d.getIntrinsicWidth();

					// Example: height 200, drawable 600x400 gives width 300.
					dWidth = adjHeight * dWidth / dHeight;

					widthSpecMode = MeasureSpec.EXACTLY;
					widthSpecSize = (int) (dWidth + 0.5) + horizontalPadding;

				} else {
					// If we don't have everything we need, just use default Measure.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				// If drawable is present, but neither matchWidth or matchHeight is set, just use default Measure.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			// If drawable is not present, just use default Measure.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
					MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
	}
	

}
