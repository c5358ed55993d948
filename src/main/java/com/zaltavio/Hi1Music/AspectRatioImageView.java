package com.zaltavio.Hi1Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales the view to its drawable's aspect ratio, optionally capped by a fraction of an ancestor's
 * size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectAdjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so 3 adjusts
		// both.
		adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
		adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
		// -1 means no ancestor cap. Both ratios default to 1.
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		
		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get the padding (way-in advance)
		int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		
		// get the measure spec modes
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// get the measure spec sizes
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// set up the max width and the max height
		double measWidth = specWidth - hPadding;
		double measHeight = specHeight - vPadding;
		
		// if the width ratio or the height ratio aren't 1 and the parent view id isn't -1
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// iterate until you hit the root view
			for (ViewParent parent = this.getParent();
					parent != null;
					parent = parent.getParent()) {
				// if we're at the right view
				if (((View) parent).getId() == parentViewId) {
					// get its layout params
					ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
					// if the params are not null
					if (params != null) {
						// get the measured width or the width
						int parentWidth = (((params.width > 0) ? params.width : ((View) parent).getMeasuredWidth()));
						// width to fit inside is (this ratio * parents width )
						double widthFit = parentWidth * widthRatio;
						// subtract the padding off
						widthFit -= hPadding;
						
						double heightFit;
						// use the parent's layout height or its measured height
						if (params.height > 0) {
							heightFit = params.height * heightRatio;
						} else {
							heightFit = ((View) parent).getMeasuredHeight() * heightRatio;
						}
						heightFit -= vPadding;
						// Caps only shrink. Example: an ancestor 400 wide with ratio 0.5 and
						// padding 20 gives 180. A 300 spec minus padding is 280, so 180 wins.
						if (widthFit > 0 && measWidth > widthFit) {
							measWidth = widthFit;
						}
						if (heightFit > 0 && measHeight > heightFit) {
							measHeight = heightFit;
						}
					}
					break;
				}
			}
		}
		
		Drawable drawable = this.getDrawable();
		
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					double rw = measWidth / w;
					double rh = measHeight / h;
					
					// Padding larger than the spec size makes the available size negative, so its
					// magnitude is used.
					if (rw < 0) {
						rw = 0 - rw;
					}
					
					if (rh < 0) {
						rh = 0 - rh;
					}
					
					// The smaller factor keeps both sides in bounds. Example: a 200x100 image in
					// 300x100 gives factors 1.5 and 1, so the result is 200x100 plus padding.
					double r = Math.min(rw, rh);
					
					int finalW = (int) (w * r + 0.5) + hPadding;
					int finalH = (int) (h * r + 0.5) + vPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (w > 0) {
					// Height follows width. Example: 300 wide with a 200x100 image gives 150. A
					// non-positive intrinsic width falls back to default measuring.
					double r = h / w;
					
					double finalH = measWidth * r;
					int finalHeight = (int) (finalH + 0.5);
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					double r = w / h;
					
					double finalW = measHeight * r;
					int finalWidth = (int) (finalW + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
