/*
 * Checks that AspectRatioImageView sizes itself from its drawable's intrinsic shape. Each view is
 * built with an aspect-scale mode, a reference ancestor id and a width ratio, then measured
 * against an exact width and a capped height.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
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
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String scale, int width, int height) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, scale)
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5");
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is fixed exactly, while the height is only an upper bound, so the view is free to
     * pick a smaller height to keep the ratio.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsWidthFromTheDrawablesRatio() {
        // A 640x480 drawable has height/width 0.75, so a fixed width of 320 gives 320 * 480 / 640
        // = 240.
        AspectRatioImageView view = view("heightToWidth", 640, 480);
        measure(view, 320, 1000);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideTheBoxCappedByTheReferenceAncestor() {
        // With both scale flags set, the 2:1 drawable fits the 300x300 box by width, giving 300
        // wide and 150 high.
        AspectRatioImageView view = view("heightToWidth|widthToHeight", 200, 100);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Once the view sits inside an ancestor with the reference id and 400 width, the expected
        // 200x100 is half that width, matching the 0.5 ratio, with the height still kept at 2:1.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
