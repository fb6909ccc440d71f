/*
 * Robolectric tests of Home: starting through the Configurations Application, featured ads ahead
 * of the ads within the radius, sold and featured badges, location-permission and no-fix
 * fallbacks, and word search. The helpers token, newPlace, adAt and titles are shared with
 * FiltersTest and MapScreenTest. newPlace sets the last known GPS location on Robolectric's
 * LocationManager, so Home's queries centre there. Because HostGeocoder names every point "New
 * York, United States", the city button shows that label wherever the device is. The label "New
 * York, USA" marks the fallback used when no location is available.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class HomeTest extends AppTestCase {

    // Job 1: the launcher starts Home through the app's own Application, which connects to Parse.
    @Test
    public void launcherOpensHomeThroughTheApplication() {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        // Home must run under the app's own Application class, Configurations, and not
        // Robolectric's default one.
        assertTrue(home.getApplication() instanceof Configurations);
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        // This label comes from HostGeocoder's reverse lookup.
        assertEquals("New York, United States", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());
    }

    // Job 2: featured ads first, then the ads within the radius, in two columns; pull to refresh reloads.
    @Test
    public void browseAdsNearYou() throws Exception {
        newUser("Home Seller");
        ParseGeoPoint here = newPlace();
        String tok = token();
        // This ad is marked sold but must still be listed, with its sold badge.
        ParseObject near = adAt("Chair " + tok, 25, "Home & Garden", here);
        near.put(Configurations.ADS_IS_SOLD, true);
        near.save();
        ParseGeoPoint away = new ParseGeoPoint(here.getLatitude() + 1, here.getLongitude()); // 111 km: outside 50 km
        adAt("Desk " + tok, 40, "Home & Garden", away);
        // The featured Lamp sits at the same distant point as Desk, yet must appear before Chair
        // while Desk is left out. This shows that featured ads are listed regardless of the
        // radius.
        ParseObject featured = adAt("Lamp " + tok, 10, "Home & Garden", away);
        featured.put(Configurations.ADS_IS_FEATURED, true);
        featured.save();
        // The finally block deletes the featured ad even if an assertion fails, because a leftover
        // featured ad would show first in every later test.
        try {
            Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
            GridView grid = home.findViewById(R.id.hAdsGridView);
            waitFor(() -> titles(grid).contains("Chair " + tok));
            List<String> titles = titles(grid);
            // The first check rules out an indexOf of -1 before the two positions are compared.
            assertTrue(titles.indexOf("Lamp " + tok) >= 0 && titles.indexOf("Lamp " + tok) < titles.indexOf("Chair " + tok));
            assertFalse(titles.contains("Desk " + tok));
            assertEquals(2, grid.getNumColumns());
            assertEquals("New York, United States", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());

            // getView with a null convertView builds a fresh cell for the given position.
            View chair = grid.getAdapter().getView(titles.indexOf("Chair " + tok), null, grid);
            assertEquals("Chair " + tok, ((TextView) chair.findViewById(R.id.cadTitleTxt)).getText().toString());
            assertEquals("$25", ((TextView) chair.findViewById(R.id.cadPriceTxt)).getText().toString());
            assertEquals(View.VISIBLE, chair.findViewById(R.id.cadSoldBadge).getVisibility());
            // An unfeatured cell keeps its featured badge INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, chair.findViewById(R.id.cadFeaturedBadge).getVisibility());
            View lamp = grid.getAdapter().getView(titles.indexOf("Lamp " + tok), null, grid);
            assertEquals(View.VISIBLE, lamp.findViewById(R.id.cadFeaturedBadge).getVisibility());

            // Stool is added after the first load, so only onRefresh querying again can bring it
            // in.
            adAt("Stool " + tok, 15, "Home & Garden", here);
            home.onRefresh();
            waitFor(() -> titles(grid).contains("Stool " + tok));
        } finally {
            featured.delete();
        }
    }

    // Without the location permission, Home shows the ads around New York; once allowed, the ads around the device.
    @Test
    public void deniedLocationFallsBackToNewYorkUntilAllowed() throws Exception {
        newUser("Home Seller");
        String tok = token();
        adAt("Vase " + tok, 5, "Home & Garden", newPlace());
        // Both location permissions are denied before Home is built, so Home has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        // Robolectric shows no permission dialog, so the permissions Home asked for are read back
        // and answered by calling its callback directly.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        home.onRequestPermissionsResult(Home.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        // "New York, USA" differs from HostGeocoder's "United States", which tells the fallback
        // apart from a geocoded device place.
        assertEquals("New York, USA", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());
        // Vase lies at the device's random place, so it must stay hidden while Home centres on New
        // York.
        assertFalse(titles(grid).contains("Vase " + tok));

        // Granting first and then calling the callback again makes Home switch to the device place
        // and its geocoded label.
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(Home.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> titles(grid).contains("Vase " + tok));
        assertEquals("New York, United States", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());
    }

    // Denied storage alone still leaves Home the device location.
    @Test
    public void deniedStorageKeepsTheDeviceLocation() throws Exception {
        newUser("Home Seller");
        String tok = token();
        adAt("Jar " + tok, 5, "Home & Garden", newPlace());
        // Only the storage permissions are denied here.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Even with the request answered as denied, Jar near the device must appear, so location
        // still works.
        home.onRequestPermissionsResult(Home.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> titles(grid).contains("Jar " + tok));
    }

    // No fix yet: a refresh waits for the first one. Location services off: New York.
    @Test
    public void withoutAFixHomeWaitsOrFallsBackToNewYork() throws Exception {
        newUser("Home Seller");
        String tok = token();
        ParseGeoPoint here = newPlace();
        adAt("Bowl " + tok, 5, "Home & Garden", here);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Clearing the last known fix leaves Home without a location when it starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.onRefresh();
        idleFor(2000); // the first fix comes after a query's answer
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(here.getLatitude());
        fix.setLongitude(here.getLongitude());
        // simulateLocation hands this fix to location listeners; Bowl appears only if Home waited
        // for a fix and queried with it.
        shadowOf(lm).simulateLocation(fix);
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> titles(grid).contains("Bowl " + tok));

        // With every provider disabled, a fresh Home must show the New York fallback label right
        // after setup.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        assertEquals("New York, USA", ((Button) home.findViewById(R.id.hCityStateButt)).getText().toString());
    }

    // Job 3: a search shows only the ads with its words; cancel shows all again, without category and price.
    @Test
    public void searchByWordsAndCancel() throws Exception {
        newUser("Search Seller");
        ParseGeoPoint here = newPlace();
        String tok = token();
        adAt("Red bike " + tok, 50, "Sports & Leisure", here);
        adAt("Blue sofa " + tok, 80, "Home & Garden", here);
        // Category and price filters are set beforehand, because cancelling the search must clear
        // them.
        Configurations.selectedCategory = "Sports & Leisure";
        Configurations.priceFrom = 10;
        Configurations.priceTo = 60;
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);

        EditText search = home.findViewById(R.id.hSearchEditText);
        // Searching with an empty field must only raise an alert.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("You must write something.", alertMessage());

        // The mixed case checks that the search matches "Red bike" regardless of letter case.
        search.setText("RED Bike");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(grid).contains("Red bike " + tok));
        assertFalse(titles(grid).contains("Blue sofa " + tok));

        home.findViewById(R.id.hCancelSearchButt).performClick();
        // Blue sofa is outside the preset category and price, so it can come back only if
        // cancelling also cleared those filters.
        waitFor(() -> titles(grid).contains("Blue sofa " + tok));
        assertEquals("", search.getText().toString());
        assertEquals("", Configurations.selectedCategory);
        assertEquals(0, Configurations.priceFrom + Configurations.priceTo);
        assertEquals("All", ((TextView) home.findViewById(R.id.hCategorytxt)).getText().toString());
    }

    // HELPERS (also used by FiltersTest and MapScreenTest)
    // --------------------------------------------

    static String token() {
        // The token is "t" followed by the first 8 characters of a random UUID, 9 characters in
        // all, and is added to titles so tests can pick out their own ads.
        return "t" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Moves the device to a random place, away from other tests' ads, and returns it. */
    static ParseGeoPoint newPlace() {
        // The random place keeps this test's ads away from other tests' ads.
        Random random = new Random();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Latitude runs from -50 to 49.999 in steps of 0.001; for example, nextInt giving 12345
        // yields 12.345 - 50 = -37.655. Longitude runs the same way from -170 to 169.999.
        location.setLatitude(random.nextInt(100000) / 1000.0 - 50);
        location.setLongitude(random.nextInt(340000) / 1000.0 - 170);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the GPS provider gets this last known location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return new ParseGeoPoint(location.getLatitude(), location.getLongitude());
    }

    /** newAd, moved to the given point. */
    static ParseObject adAt(String title, int price, String category, ParseGeoPoint at) throws ParseException {
        // The ad is saved again after its location is set, so the server copy holds the given
        // point.
        ParseObject ad = newAd(title, price, category);
        ad.put(Configurations.ADS_LOCATION, at);
        ad.save();
        return ad;
    }

    /** The titles of the ads in a grid, in its order. */
    static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every step, so a grid with no adapter yet gives an empty list.
        // Each item is read as a ParseObject.
        for (int i = 0; grid.getAdapter() != null && i < grid.getCount(); i++) {
            titles.add(((ParseObject) grid.getItemAtPosition(i)).getString(Configurations.ADS_TITLE));
        }
        return titles;
    }
}
