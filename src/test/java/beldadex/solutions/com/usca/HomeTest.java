package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestCase {

    // Job 1: the launcher starts Home through the app's own Application, which connects to Parse.
    @Test
    public void launcherOpensHomeThroughTheApplication() {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        assertTrue(home.getApplication() instanceof Configurations);
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("New York, United States", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());
    }
}
