/*
 * Robolectric tests that drive the Filters screen from Home and check that the sort, price range
 * and category it stores in Configurations' static fields narrow and order Home's ad grid. Each
 * test reaches Filters through openFilters, which taps Home's filters button, stops Home and
 * builds the started activity. After Done, Home is restarted and resumed so it loads again with
 * the new choices. Ads carry a random token in their titles, and mine keeps only those, so other
 * ads in the shared backend do not disturb the counts.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.HomeTest.adAt;
import static beldadex.solutions.com.usca.HomeTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiltersTest extends AppTestCase {

    // Job 4: sort, price range and category chosen in Filters narrow and order Home's grid.
    @Test
    public void filtersNarrowAndSortHomesGrid() throws Exception {
        newUser("Filters Seller");
        // newPlace moves the device to a random point, so that mostly this test's ads lie near it.
        ParseGeoPoint here = HomeTest.newPlace();
        String tok = HomeTest.token();
        // Nearest first would be Mouse, Phone, Speaker: each sort below gives another order.
        for (Object[] ad : new Object[][]{{"Mouse", 60, "Electronics", 0}, {"Phone", 30, "Electronics", 1},
                {"Speaker", 90, "Electronics", 2}, {"Radio", 300, "Electronics", 0}, {"Cable", 5, "Electronics", 0},
                {"Kite", 40, "Kids Stuff", 0}}) {
            // Each row holds title, price, category and a step north in hundredths of a degree
            // (about 1.1 km each). Radio (300) and Cable (5) fall outside 10–100, and Kite is not
            // Electronics, so three ads should remain after filtering.
            adAt(ad[0] + " " + tok, (Integer) ad[1], (String) ad[2],
                    new ParseGeoPoint(here.getLatitude() + (Integer) ad[3] * 0.01, here.getLongitude()));
        }
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, launcherIntent()).setup();
        GridView grid = home.get().findViewById(R.id.hAdsGridView);
        // All six must show before filtering, so the later count of 3 comes from the filter and
        // not from a slow first load.
        waitFor(() -> mine(grid, tok).size() == 6);

        Filters filters = openFilters(home);
        filters.findViewById(R.id.fPriceLowToHighButt).performClick();
        ((EditText) filters.findViewById(R.id.fPriceFromTxt)).setText("10");
        ((EditText) filters.findViewById(R.id.fPriceToTxt)).setText("100");
        pickCategory(filters, "Electronics");
        filters.findViewById(R.id.fDoneButt).performClick();
        // Done must close Filters, which hands control back to Home.
        assertTrue(filters.isFinishing());

        // restart().resume() replays Home's return to the front, where it reads the new choices
        // and queries again.
        home.restart().resume();
        waitFor(() -> mine(grid, tok).size() == 3);
        // Price low to high gives Phone 30, Mouse 60, Speaker 90, which differs from the
        // nearest-first order Mouse, Phone, Speaker.
        assertEquals(Arrays.asList("Phone " + tok, "Mouse " + tok, "Speaker " + tok), mine(grid, tok));
        assertEquals("Electronics", ((TextView) home.get().findViewById(R.id.hCategorytxt)).getText().toString());

        filters = openFilters(home);
        // Only the sort changes here; the price range and category stored in the first pass stay,
        // so the same three ads return as Speaker 90, Mouse 60, Phone 30.
        filters.findViewById(R.id.fPriceHighToLowButt).performClick();
        filters.findViewById(R.id.fDoneButt).performClick();
        home.restart().resume();
        // The count stays 3 before and after the reload, so the wait keys on the first title
        // instead.
        waitFor(() -> mine(grid, tok).get(0).startsWith("Speaker"));
        assertEquals(Arrays.asList("Speaker " + tok, "Mouse " + tok, "Phone " + tok), mine(grid, tok));
    }

    // Filters shows the stored choices; each sort button stores a key Home sorts by; "All" and empty prices clear.
    @Test
    public void storedChoicesShowAndAllClears() throws Exception {
        // Static fields set before Home is built act as the stored choices that Filters must show.
        Configurations.selectedCategory = "Electronics";
        Configurations.priceFrom = 10;
        Configurations.priceTo = 100;
        Configurations.sortBy = "MostLiked";
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, launcherIntent()).setup();
        GridView grid = home.get().findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);

        Filters filters = openFilters(home);
        assertEquals("10", ((EditText) filters.findViewById(R.id.fPriceFromTxt)).getText().toString());
        assertEquals("100", ((EditText) filters.findViewById(R.id.fPriceToTxt)).getText().toString());
        int[] ids = {R.id.fNewestButt, R.id.fClosestButt, R.id.fPriceLowToHighButt, R.id.fPriceHighToLowButt, R.id.fmostLikedButt};
        // The stored key MostLiked must colour the fifth button (index 4) with MAIN_COLOR.
        assertEquals(Color.parseColor(Configurations.MAIN_COLOR), ((Button) filters.findViewById(ids[4])).getCurrentTextColor());
        List<String> keys = new ArrayList<>();
        // After each click, the boolean comparison asserts that a button has MAIN_COLOR exactly
        // when it is the clicked one.
        for (int id : ids) {
            filters.findViewById(id).performClick();
            keys.add(Configurations.sortBy);
            for (int other : ids) {
                int color = ((Button) filters.findViewById(other)).getCurrentTextColor();
                assertEquals(other == id, color == Color.parseColor(Configurations.MAIN_COLOR));
            }
        }
        // The keys are collected in the order of ids, so each one belongs to the button at the
        // same index.
        assertEquals(Arrays.asList("Newest", "Closest", "Price:lowtohigh", "Price:hightolow", "MostLiked"), keys);

        pickCategory(filters, "All");
        ((EditText) filters.findViewById(R.id.fPriceFromTxt)).setText("");
        ((EditText) filters.findViewById(R.id.fPriceToTxt)).setText("");
        filters.findViewById(R.id.fDoneButt).performClick();
        home.restart().resume();
        assertEquals("All", ((TextView) home.get().findViewById(R.id.hCategorytxt)).getText().toString());
        // Choosing "All" shows "All" on Home but stores an empty string.
        assertEquals("", Configurations.selectedCategory);
        // Emptied price fields must leave both stored prices at zero.
        assertEquals(0, Configurations.priceFrom + Configurations.priceTo);
    }

    /**
     * Home is paused and stopped as it would be when Filters covers it, so the caller's later
     * restart().resume() is a valid lifecycle step.
     */
    static Filters openFilters(ActivityController<Home> home) {
        home.get().findViewById(R.id.hFiltersButt).performClick();
        home.pause().stop();
        return Robolectric.buildActivity(Filters.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks each cell whose item equals the given name, passing no view and i as both position
     * and id. The final assertion then fails if no cell matched and the label did not change.
     */
    static void pickCategory(Filters filters, String category) {
        GridView categories = filters.findViewById(R.id.fCategoriesGridView);
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemAtPosition(i).equals(category)) categories.performItemClick(null, i, i);
        }
        assertEquals(category, ((TextView) filters.findViewById(R.id.fCategoryTxt)).getText().toString());
    }

    /**
     * Returns the titles that end with the token, in grid order, skipping null titles.
     * MapScreenTest uses it too.
     */
    static List<String> mine(GridView grid, String tok) {
        List<String> mine = new ArrayList<>();
        for (String title : titles(grid)) if (title != null && title.endsWith(tok)) mine.add(title);
        return mine;
    }
}
