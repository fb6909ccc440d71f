package beldadex.solutions.com.usca;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host here (README): Robolectric creates the manifest's Application and
 * launcher activity, on a device with the permissions granted and a location, against the Parse
 * Server on this machine, and the screen that Home shows is written to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);

        View screen = home.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home is open with " + grid.getCount() + " ads; screenshot: " + file.getAbsolutePath());
    }
}
