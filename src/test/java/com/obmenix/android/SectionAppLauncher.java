package com.obmenix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.obmenix.android.view.activity.RootActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;

/**
 * Starts the section app (README: mvn test -Dtest=SectionAppLauncher): the stand-in servers, then
 * SplashActivity under Robolectric, through the splash to RootActivity; prints its tabs and the
 * first tab's posts and writes target/section-app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionAppLauncher extends SectionHost {

    @Test
    public void start() throws Exception {
        // The native graphics set up their JNI constants at the first decode from a file, with no
        // guard against two threads at once; the app's image loader decodes on several. One decode
        // here, on the main thread, sets them up before the app starts.
        File image = File.createTempFile("first-decode", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(image)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        // Started only after the decode above, so the app's loader threads find the constants
        // already set up.
        RootActivity root = startApp();
        ListView list = loadedList(root.findViewById(R.id.rootActivity_viewPager));
        // No condition says when the images are in, so this waits a fixed three seconds.
        long imagesLoaded = Instant.now().toEpochMilli() + 3000;
        waitUntil(() -> Instant.now().toEpochMilli() > imagesLoaded);
        System.out.println("== tabs: " + texts(root.findViewById(R.id.rootActivity_viewPagerTitle)));
        System.out.println("== first tab's posts:");
        for (String title : titles(list)) {
            System.out.println("  " + title);
        }
        View window = root.getWindow().getDecorView();
        // Needs the window laid out: createBitmap throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The screenshot.dir property overrides the default target directory.
        File file = new File(System.getProperty("screenshot.dir", "target"), "section-app.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file);
    }
}
