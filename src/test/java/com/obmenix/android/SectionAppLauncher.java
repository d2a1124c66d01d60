package com.obmenix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.obmenix.android.view.activity.RootActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the section app (README: mvn test -Dtest=SectionAppLauncher): the stand-in servers, then
 * SplashActivity under Robolectric, through the splash to RootActivity; prints its tabs and the
 * first tab's posts and writes target/section-app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionAppLauncher extends SectionHost {

    @Test
    public void start() throws Exception {
        // Loads the native graphics on this thread before the app's image loaders decode on theirs.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        RootActivity root = startApp();
        ListView list = loadedList(root.findViewById(R.id.rootActivity_viewPager));
        long imagesLoaded = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > imagesLoaded);
        System.out.println("== tabs: " + texts(root.findViewById(R.id.rootActivity_viewPagerTitle)));
        System.out.println("== first tab's posts:");
        for (String title : titles(list)) {
            System.out.println("  " + title);
        }
        View window = root.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot.dir", "target"), "section-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }
}
