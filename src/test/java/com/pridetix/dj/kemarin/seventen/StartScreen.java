/*
 * Opens one screen, chosen by the screen system property, and prints its title, each list item and
 * the visible texts of its music controls. It then draws the whole window into a PNG.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens a screen (-Dscreen=Audio478526, default Audio478638) through the
 * Host, prints what it shows and saves a picture of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio478638");
        // The property holds a simple class name in this package, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.idle();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = ((AudioListAdapter) list.getAdapter()).getItem(i);
            // Numbering starts at 1, so item 0 prints as 1. followed by its title and description.
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
        View controls = activity.findViewById(R.id.music_controls);
        // The screens without controls keep their music_controls stub uninflated and hidden
        if ((controls != null) && (controls.getVisibility() == View.VISIBLE)) {
            StringBuilder texts = new StringBuilder("Controls:");
            describe(controls, texts);
            System.out.println(texts);
        }

        View root = activity.getWindow().getDecorView();
        // Measuring with exact specs and laying out at 0,0 sizes the decor view to the 1080 by
        // 1920 bitmap before it draws.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. An invisible view is skipped along with all its children. A
     * TextView, buttons included, adds its text, and an ImageView adds its content description if
     * it has one. Any other group is searched child by child.
     */
    private static void describe(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if ((view instanceof ImageView) && (view.getContentDescription() != null)) {
            texts.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
