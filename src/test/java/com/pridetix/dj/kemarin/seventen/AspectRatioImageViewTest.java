/*
 * Measures an AspectRatioImageView that holds a 100x50 drawable under given fit attributes and
 * MeasureSpecs, and checks the measured size. Each expected number follows from the image's 2:1
 * shape. measure() puts the view in a FrameLayout with id R.id.recycler and 400x400 layout params,
 * which is the ancestor the ratio attributes in anAncestorsRatioCapsTheRoom name.
 */
package com.pridetix.dj.kemarin.seventen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new instance for each test method, so each test builds its views in a fresh
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A view with a 100x50 image.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // Every expected size below is derived from this 100x50 intrinsic size, a 2:1 ratio.
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * A view with a 100x50 image, measured in the given room; returns {width, height}.
     */
    private int[] measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(attrs);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.addView(view);
        // The ancestor is never measured or laid out, so these 400x400 layout params are the only
        // size it has. 0.5 and 0.25 of 400 give the 200x100 expected in
        // anAncestorsRatioCapsTheRoom.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The view is measured on its own with the given specs, not through the ancestor.
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    private static AttributeSet fit(String fit) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
    }

    @Test
    public void fitsTheImageToTheWidthTheHeightOrBoth() {
        // A width of exactly 300 scales the 100-wide image by 3, so the height is 50 times 3,
        // which is 150. With a height of exactly 100 the scale is 2 and the width is 200.
        assertEquals(300, measure(fit("width"), exactly(300), atMost(1000))[0]);
        assertEquals(150, measure(fit("width"), exactly(300), atMost(1000))[1]);
        assertEquals(200, measure(fit("height"), atMost(1000), exactly(100))[0]);
        assertEquals(100, measure(fit("height"), atMost(1000), exactly(100))[1]);
        // Both: the smaller scale wins, so the image fits inside 300x300
        int[] both = measure(fit("width|height"), atMost(300), atMost(300));
        // With at most 300 by 300, the width allows a scale of 3 and the height a scale of 6; the
        // scale of 3 gives 300x150.
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void anAncestorsRatioCapsTheRoom() {
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        // The 400x400 ancestor leaves 200x100 of the 300x300 room
        int[] size = measure(capped, atMost(300), atMost(300));
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // In a window with no ancestor of that id the walk stops at the root: the room is not capped
        AspectRatioImageView view = view(capped);
        activity.setContentView(view);
        view.measure(atMost(300), atMost(300));
        // Only the width is checked: 300 is the full room, not the capped 200 seen above.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void withoutAFitTheViewMeasuresAsAnImageView() {
        // With no fit attribute, exact 300x300 specs give 300x300 even though the image is 2:1.
        int[] size = measure(Robolectric.buildAttributeSet().build(), exactly(300), exactly(300));
        assertEquals(300, size[0]);
        assertEquals(300, size[1]);
    }
}
