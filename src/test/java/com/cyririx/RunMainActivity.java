/*
 * Builds MainActivity from an ACTION_VIEW intent carrying an absolute file Uri and takes it
 * through setup and window focus. It then advances the main looper in fake time, draws the decor
 * view into a bitmap and saves that as a PNG.
 */
package com.cyririx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app under Robolectric on the image file -Dimage names, as Android would
 * open it, lets the loading overlay finish, and writes a picture of the screen to -Dscreen
 * (target/screen.png unless given). See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMainActivity
{
    @Test
    public void run() throws Exception
    {
        // The image property must be set; without it new File(null) throws NullPointerException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile()));
        // Focus is sent because the screen's buttons get their listeners only on the first focus,
        // as ShareActivityTest checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        // Eight seconds covers the overlay's full run, which ShareActivityTest sees finished after
        // 3.5 s plus 4.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after layout; ARGB_8888 keeps the alpha channel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path resolves against the working directory of the test run.
        File file = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }
}
