/*
 * Checks how AspectRatioImageView measures a 200x100 drawable. Both specs are always 300, so only
 * their modes change. adjust names the side or sides derived from the drawable's 2:1 shape. A
 * parent id together with width and height ratios caps the limits by that ancestor's size.
 */
package com.music.nakamura.song;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Passing a null ratio leaves out the parent id and ratios, so no ancestor caps the size.
     */
    private static AspectRatioImageView view(String adjust, String ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ratio != null) {
            attrs.addAttribute(R.attr.parentId, "@id/root")
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthMode, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(300, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromItsDrawableInEachMode() {
        // Width is exactly 300, and height is derived as 300 * 100 / 200 = 150.
        assertEquals("300x150", measure(view("height", null), MeasureSpec.EXACTLY, MeasureSpec.AT_MOST));
        AspectRatioImageView wide = view("width", null);
        wide.setPadding(5, 10, 5, 10);
        // Height is exactly 300; minus 20 vertical padding that leaves 280, so width is 280 * 2 =
        // 560 plus 10 horizontal padding, giving 570.
        assertEquals("570x300", measure(wide, MeasureSpec.AT_MOST, MeasureSpec.EXACTLY));
        AspectRatioImageView both = view("height|width", null);
        both.setPadding(10, 10, 10, 10);
        // Width 300 minus 20 padding leaves 280 for the image, so height is 140 + 20 = 160.
        assertEquals("300x160", measure(both, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST));
    }

    @Test
    public void theNamedAncestorCapsTheLimits() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.setId(R.id.root);
        root.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AspectRatioImageView capped = view("height|width", "0.5");
        root.addView(capped);
        // The root's 400x200 times 0.5 caps the limits at 200 and 100, and the 2:1 drawable fills
        // exactly 200x100.
        assertEquals("200x100", measure(capped, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST));

        // In a window no ancestor has the id, so the walk ends at the window's root uncapped.
        AspectRatioImageView uncapped = view("height|width", "0.5");
        Robolectric.setupActivity(Activity.class).setContentView(uncapped);
        // Uncapped, the result matches the plain case: a width of 300 with height 150.
        assertEquals("300x150", measure(uncapped, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST));
    }
}
