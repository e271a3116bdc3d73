/*
 * Runs ExampleActivity under Robolectric for example.seconds seconds and saves each newly shown ad
 * as a PNG. Every 100 ms it runs the main looper's queued work and reads the bitmap on the AdView
 * flipper's current child. It detects a new ad by object identity against the last one saved. Once
 * time runs out, it taps the AdView and prints the URL of the activity the tap started.
 */
package com.bribefen.adsta.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bribefen.adsta.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

// Plays the device's part for the example app: runs ExampleActivity for example.seconds (default 75),
// saves each ad that its AdView shows as target/example/ad-N.png, then taps the AdView.
// Not part of the test run: mvn test -Dtest=RunExample -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // setup() drives the activity through create, start and resume, so the AdView is laid out
        // and attached before the loop begins.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The cast expects the first child of the content frame, the layout's root, to be the
        // AdView.
        AdView adView = (AdView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        File dir = new File("target/example");
        dir.mkdirs();
        Bitmap last = null;
        int count = 0;
        // The deadline is in wall-clock milliseconds, for example -Dexample.seconds=10 gives now +
        // 10000.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("example.seconds", 75);
        while (System.currentTimeMillis() < end) {
            // Runs any work queued on the main looper, so view updates posted there take effect
            // before the flipper is read.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView shown = (ImageView) AdView.getFlipper(adView).getCurrentView();
            Bitmap ad = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // The reference comparison saves each distinct Bitmap object once; a width of 1 marks
            // the view before any ad has arrived.
            if (ad != last && ad.getWidth() > 1) {
                last = ad;
                // Let the flipper's fade end before the picture is taken.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Draws the whole AdView rather than the ad bitmap alone, so the PNG shows what
                // the view displays.
                Bitmap picture = Bitmap.createBitmap(adView.getWidth(), adView.getHeight(), Bitmap.Config.ARGB_8888);
                adView.draw(new Canvas(picture));
                File file = new File(dir, "ad-" + (++count) + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.printf("ad %d: link %s, %dx%d, saved as %s%n", count, AdView.getClickUrl(adView),
                        ad.getWidth(), ad.getHeight(), file);
            }
            Thread.sleep(100);
        }
        // A down then an up at (10,10) make a tap that the AdView handles as a click.
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Robolectric records started activities instead of launching them; null means the tap
        // started nothing.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("tap opened: " + (intent == null ? "nothing" : intent.getDataString()));
        // Tearing down the activity detaches the AdView, which ends its refresh thread.
        controller.pause().stop().destroy();
    }
}
