/*
 * Starts ShopServer, then builds the MainActivity of the package named by the app property under
 * Robolectric's native graphics. It lets the main Looper and other threads run for about three
 * seconds, then walks the window's decor view. Visible, non-empty texts are printed in depth-first
 * order, and the same view is drawn into a bitmap and saved as a PNG. ShopServer.start comes first
 * so that its listeners are bound before the activity makes any request.
 */
package com.calmero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shop.ShopServer;

/**
 * Starts one app the way a person does, with Robolectric as its host: the stand-in server runs, the
 * app's MainActivity is launched, the texts of its first screen are printed and a picture of it is
 * saved under target/. Run it with `mvn -B test -Dtest=StartApp -Dapp=floralessence` (or tubgrocery).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        // The value becomes a package segment, so an unknown name makes Class.forName throw
        // ClassNotFoundException and fails the test.
        String app = System.getProperty("app", "floralessence");
        @SuppressWarnings("unchecked")
        Class<Activity> main = (Class<Activity>) Class.forName("com.calmero." + app + ".MainActivity");
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(main).setup().get();

        // The first screen fills in from the server on other threads: give it a few seconds, with
        // the Looper clock moving as the real one does.
        for (int i = 0; i < 60; i++) {
            // Sixty rounds of 50 ms move the Looper clock 3 seconds in all, matching the 3 seconds
            // of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + app + ": texts on the first screen");
        printTexts(root);

        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so this
        // relies on the layout done by visible().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File file = new File("target", app + "-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE returns before its children are visited, so an INVISIBLE or GONE
     * group hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
