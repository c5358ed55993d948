/*
 * Checks how AspectRatioImageView sizes a 2:1 image under an at-most spec with aspectAdjust set to
 * width or to width|height, and how an aspectParent with aspectWidthRatio caps its width.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view showing a 200x100 image, read from the given attributes, measured in a 300x100 spec. */
    private static AspectRatioImageView measure(AttributeSet attributes, int parentWidth) {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id lets the aspectParent attribute find this layout.
        ancestor.setId(R.id.recycler);
        // parentWidth matters only when aspectParent names this layout. The cases with 1000 name
        // no parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, 400));
        AspectRatioImageView view = new AspectRatioImageView(ancestor.getContext(), attributes);
        view.setImageDrawable(new BitmapDrawable(ancestor.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // 20 of horizontal padding in all, which the expected sizes include.
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void followsTheImageAndTheAncestorsCap() {
        AspectRatioImageView width = measure(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectAdjust, "width").build(), 1000);
        // Height from the 280 wide space inside the padding: 140.
        assertEquals(220, width.getMeasuredWidth());
        assertEquals(140, width.getMeasuredHeight());

        AspectRatioImageView both = measure(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectAdjust, "width|height").build(), 1000);
        // Adjusting both keeps the same width, and the height is asserted at the spec's 100 rather
        // than 140.
        assertEquals(220, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // Capped at half of a 400 wide ancestor, less the padding: 180 wide, so 90 high.
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectAdjust, "width|height")
            .addAttribute(R.attr.aspectParent, "@id/recycler")
            .addAttribute(R.attr.aspectWidthRatio, "0.5").build(), 400);
        // The measured 200 is the 180 of image plus the 20 of padding.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(90, capped.getMeasuredHeight());
    }
}
