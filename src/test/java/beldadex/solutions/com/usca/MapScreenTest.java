/*
 * Robolectric tests of MapScreen, opened from Home's city button with a radius slider and from
 * SellEditStuff's location button without one. Set Location stores Configurations.chosenLocation
 * and, when the slider is shown, distanceInKm, which the calling screen reads when it comes back
 * to the front. touch simulates a finger drag. open reads started intents until it finds the
 * wanted screen, then stops the caller and builds that screen. openSellEditStuff needs a logged-in
 * user, because a guest's Sell tap leads to Intro.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.FiltersTest.mine;
import static beldadex.solutions.com.usca.HomeTest.adAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.parse.ParseGeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapScreenTest extends AppTestCase {

    // Job 5: from Home's city button, pan the map and pick a radius; after Set Location Home shows the ads there.
    @Test
    public void chooseLocationAndRadiusForHome() throws Exception {
        newUser("Map Seller");
        ParseGeoPoint device = HomeTest.newPlace();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, launcherIntent()).setup();
        GridView grid = home.get().findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);

        home.get().findViewById(R.id.hCityStateButt).performClick();
        MapScreen map = open(home, MapScreen.class);
        MapView mapView = map.findViewById(R.id.msMapView);
        // A drag from the centre to the quarter point pans the map, so the chosen centre moves
        // away from the device.
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, mapView.getWidth() / 4f, mapView.getHeight() / 4f);
        SeekBar bar = map.findViewById(R.id.msDistanceSeekBar);
        // x lies 10% along the slider's track, inside its padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.1f;
        touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        map.findViewById(R.id.msSetLocationButt).performClick();

        assertTrue(map.isFinishing());
        int km = Configurations.distanceInKm;
        // The range 5 to 19 allows for the slider's exact step at that point, and the stored value
        // must equal the slider's progress.
        assertTrue(km >= 5 && km < 20 && km == bar.getProgress());
        // The circle's radius is in metres, so for example 10 km gives 10000.
        assertEquals(km * 1000, map.radius, 0);
        assertEquals(km + " Km", ((TextView) map.findViewById(R.id.msDistanceTxt)).getText().toString());
        double lat = Configurations.chosenLocation.getLatitude(), lng = Configurations.chosenLocation.getLongitude();
        // The pan must have moved the centre by more than 0.01 degrees of latitude.
        assertNotEquals(device.getLatitude(), lat, 0.01);
        String tok = HomeTest.token();
        // One degree of latitude is about 111 km, so Near lies half the radius north and Far twice
        // the radius; for example, with 10 km that is about 0.045 and 0.18 degrees.
        adAt("Near " + tok, 20, "Electronics", new ParseGeoPoint(lat + km / 2.0 / 111, lng));
        adAt("Far " + tok, 20, "Electronics", new ParseGeoPoint(lat + km * 2.0 / 111, lng));

        home.restart().resume();
        waitFor(() -> mine(grid, tok).contains("Near " + tok));
        // Only Near is inside the radius, so mine holds exactly one title.
        assertEquals(1, mine(grid, tok).size());

        // Reopened, the map starts at the stored radius (the circle in metres); Set keeps it when the slider is untouched.
        home.get().findViewById(R.id.hCityStateButt).performClick();
        map = open(home, MapScreen.class);
        // Reopened, the map must take its radius from the stored distanceInKm.
        assertEquals(km * 1000, map.radius, 0);
        mapView = map.findViewById(R.id.msMapView);
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, mapView.getWidth() / 4f, mapView.getHeight() / 4f);
        map.findViewById(R.id.msSetLocationButt).performClick();
        assertEquals(km, Configurations.distanceInKm);
        assertNotEquals(lat, Configurations.chosenLocation.getLatitude(), 0.01);
    }

    // Job 5 from SellEditStuff: the location button opens the map without a radius; a place search sets the ad's place.
    @Test
    public void searchAPlaceForAnAd() throws Exception {
        newUser("Map Seller");
        HomeTest.newPlace();
        ActivityController<SellEditStuff> sell = openSellEditStuff();
        // Opening SellEditStuff has already set chosenLocation to the device's random place, away
        // from New York.
        assertNotEquals(LAT, Configurations.chosenLocation.getLatitude(), 0.001);

        sell.get().findViewById(R.id.sesLocationButt).performClick();
        MapScreen map = open(sell, MapScreen.class);
        // When the map is opened for selling, the distance slider stays INVISIBLE.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.msDistanceSeekBar).getVisibility());
        EditText search = map.findViewById(R.id.msSearchLocationTxt);
        search.setText("New York");
        // HostGeocoder resolves "New York" to LAT and LNG, so Set Location stores that point.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.msSetLocationButt).performClick();

        assertTrue(map.isFinishing());
        assertEquals(LAT, Configurations.chosenLocation.getLatitude(), 1e-6);
        assertEquals(LNG, Configurations.chosenLocation.getLongitude(), 1e-6);
        sell.restart().resume();
        // After the seller screen resumes, its button shows the geocoded name of the chosen place.
        assertEquals("New York, United States", ((Button) sell.get().findViewById(R.id.sesLocationButt)).getText().toString());
    }

    // Without location permission Home's city button asks for it, and the map has no place to set.
    @Test
    public void withoutLocationPermissionNoPlaceIsSet() throws Exception {
        newUser("Map Seller");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SellEditStuff> sell = openSellEditStuff();
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        // Earlier intents are cleared so that the null check below concerns only the city button
        // click.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.hCityStateButt).performClick();
        // Without permission, the city button must start no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        sell.get().findViewById(R.id.sesLocationButt).performClick();
        MapScreen map = open(sell, MapScreen.class);
        map.findViewById(R.id.msSetLocationButt).performClick();
        assertEquals("You must move the map and choose a location, or simply close this map screen", alertMessage());
        // Without permission, the seller screen set no place, and Set on an untouched map keeps it
        // null.
        assertNull(Configurations.chosenLocation);
    }

    // With location services off the map says so and opens at New York; without permission its slider still works.
    @Test
    public void mapWithoutLocationServiceOrPermission() {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Disabling every provider makes the map fail to get a location.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        // isSelling false is the Home mode, so the slider is shown.
        Intent intent = new Intent(app, MapScreen.class).putExtra("isSelling", false);
        MapScreen map = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alertMessage().startsWith("Failed to get your location."));
        map.findViewById(R.id.msSetLocationButt).performClick();
        // On an untouched map, Set stores New York, where the map opened.
        assertEquals(LAT, Configurations.chosenLocation.getLatitude(), 1e-6);

        // chosenLocation is reset so that the second half starts from no place.
        Configurations.chosenLocation = null;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        map = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        SeekBar bar = map.findViewById(R.id.msDistanceSeekBar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.2f;
        touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        // Without location permission, the slider must still update its label, which shows the
        // progress in km.
        assertEquals(bar.getProgress() + " Km", ((TextView) map.findViewById(R.id.msDistanceTxt)).getText().toString());
    }

    static ActivityController<SellEditStuff> openSellEditStuff() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.findViewById(R.id.hSellStuffButt).performClick();
        return Robolectric.buildActivity(SellEditStuff.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Builds the screen that the last click on the given one started, as the given one stops. */
    static <T extends android.app.Activity> T open(ActivityController<?> from, Class<T> screen) {
        // Intents are popped until one targets the wanted class. That screen must have been
        // started, or the loop reaches a null intent and throws.
        Intent intent;
        do intent = shadowOf(from.get()).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(screen.getName()));
        // The caller is paused and stopped as the real screen change would do, so a later
        // restart().resume() is valid.
        from.pause().stop();
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs the tasks the new screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /** A finger down at one point, moved to another, and lifted. */
    static void touch(View view, float x1, float y1, float x2, float y2) {
        // All four events share the down time t and are spaced 50 ms apart, with one move at the
        // midpoint before the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling runs the handlers the touch posted before the caller makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
