/*
 * Waits until the featured RecyclerView has items, then waits three more seconds of wall-clock
 * time. It then prints the activity title and each row, draws the decor view into a bitmap and
 * writes it as a PNG. The activity and the rows helper come from TrailerHost.
 */
package trailer.obmenix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the trailer app (README: mvn test -Dtest=TrailerAppLauncher): the stand-in film site,
 * then MainActivity under Robolectric; prints what its first screen shows and writes
 * target/trailer-app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailerAppLauncher extends TrailerHost {

    @Test
    public void start() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_featured);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A fixed 3 s pause to give images time to load; nothing checks that they did.
        long imagesLoaded = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > imagesLoaded);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        for (String row : rows(list)) System.out.println("  " + row);
        // Native graphics mode makes draw produce real pixels at the decor view's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The directory comes from screenshot.dir, default target; if it does not exist, opening
        // the stream throws.
        File png = new File(System.getProperty("screenshot.dir", "target"), "trailer-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }
}
