package trailer.obmenix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the trailer app (README: mvn test -Dtest=TrailerAppLauncher): the stand-in film site,
 * then MainActivity under Robolectric; prints what its first screen shows and writes
 * target/trailer-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailerAppLauncher {

    @BeforeClass
    public static void site() throws Exception {
        TrailerHost.startSite();
    }

    @AfterClass
    public static void stop() {
        TrailerHost.stopSite();
    }

    @Test
    public void start() throws Exception {
        TrailerHost.setUpDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_featured);
        TrailerHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        long imagesLoaded = System.currentTimeMillis() + 3000;
        TrailerHost.waitUntil(() -> System.currentTimeMillis() > imagesLoaded);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        for (String row : TrailerHost.rows(list)) System.out.println("  " + row);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot.dir", "target"), "trailer-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }
}
