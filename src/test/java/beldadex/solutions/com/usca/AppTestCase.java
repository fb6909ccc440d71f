/*
 * Base class for the app's Robolectric tests. Before each test it clears FileProvider's static
 * root cache, grants the device permissions, and gives the shadow location manager a GPS fix at
 * LAT, LNG. It also logs out and resets the static filter fields in Configurations, so state set
 * by one test does not carry into the next. Its static helpers serve every test class: waitFor
 * pumps the main looper until a condition holds, which is how tests wait for Parse background
 * calls, newUser and newAd seed the server, alertMessage reads the visible dialog, and
 * launcherIntent starts Home.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric against the Parse Server on this machine (server/start.sh): the
 * manifest's Application, a granted device with a location, and the shared filter state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The device's location and every ad saved by newAd share this one point.
     */
    static final double LAT = 40.7128, LNG = -74.0060;

    /**
     * Set in setUpDevice before each test; tests use it to build intents.
     */
    Application app;

    @Before
    public void setUpDevice() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; each test has new storage dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached through reflection and cleared for
        // all authorities.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        app = RuntimeEnvironment.getApplication();
        // All permissions the screens ask for are granted up front; tests that need them missing
        // deny them afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        // GPS is reported as enabled with this point as its last fix, so screens that read the
        // last known location get LAT, LNG.
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // Each test starts as a guest until newUser signs a user in.
        ParseUser.logOut();
        // These Configurations fields are static, so they are reset to their starting values here.
        Configurations.selectedCategory = "";
        Configurations.sortBy = "Newest";
        Configurations.priceFrom = 0;
        Configurations.priceTo = 0;
        Configurations.chosenLocation = null;
        Configurations.noReload = false;
        Configurations.mustDismiss = false;
        Configurations.allowPush = false;
    }

    /** Runs the main looper until the condition holds, as background Parse calls come back. */
    static void waitFor(Callable<Boolean> condition) {
        // The deadline is 30 seconds of wall time; each pass runs pending main-looper tasks, then
        // sleeps 50 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                // fail throws AssertionError, which is not an Exception, so it passes through the
                // catch below unchanged.
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Any exception from the condition, such as a ParseException from a server query,
            // becomes a test failure.
            throw new AssertionError(e);
        }
        // One last idle runs tasks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, as background calls come back. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits on a condition that only time makes true, so the looper keeps running for the
        // whole period.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Signs up and logs in a new user with a unique name. */
    static ParseUser newUser(String fullName) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        // The username is "u" plus the first 12 characters of a random UUID, so a display name
        // like "Ann" can be reused while usernames and emails stay unique.
        user.setUsername("u" + UUID.randomUUID().toString().substring(0, 12));
        user.setPassword("secret");
        user.setEmail(user.getUsername() + "@example.com");
        user.put(Configurations.USER_FULLNAME, fullName);
        // Users start with an empty block list; ChatsTest removes the field to test a user who has
        // none.
        user.put(Configurations.USER_HAS_BLOCKED, new ArrayList<String>());
        // signUp also makes this user the current one, which is why newAd and later calls act as
        // this user.
        user.signUp();
        return user;
    }

    /** Saves an ad of the current user at this device's place, with the keywords SellEditStuff makes. */
    static ParseObject newAd(String title, int price, String category) throws ParseException {
        ParseObject ad = new ParseObject(Configurations.ADS_CLASS_NAME);
        ad.put(Configurations.ADS_SELLER_POINTER, ParseUser.getCurrentUser());
        ad.put(Configurations.ADS_TITLE, title);
        ad.put(Configurations.ADS_DESCRIPTION, title + " in good shape");
        ad.put(Configurations.ADS_CATEGORY, category);
        ad.put(Configurations.ADS_PRICE, price);
        ad.put(Configurations.ADS_CURRENCY, Configurations.CURRENCY_CODE);
        ad.put(Configurations.ADS_LOCATION, new ParseGeoPoint(LAT, LNG));
        // Keywords are the lower-cased title split on single spaces; for example "Lamp ab12cd34"
        // gives [lamp, ab12cd34], the words Home's search is expected to match.
        ad.put(Configurations.ADS_KEYWORDS, new ArrayList<>(Arrays.asList(title.toLowerCase().split(" "))));
        ad.put(Configurations.ADS_IS_REPORTED, false);
        ad.put(Configurations.ADS_IS_SOLD, false);
        ad.put(Configurations.ADS_IS_FEATURED, false);
        ad.put(Configurations.ADS_IS_NEGOTIABLE, false);
        ad.put(Configurations.ADS_LIKES, 0);
        ad.put(Configurations.ADS_VIEWS, 0);
        ad.put(Configurations.ADS_LIKED_BY, new ArrayList<String>());
        ad.put(Configurations.ADS_FOLLOWED_BY, new ArrayList<String>());
        // The save is synchronous, so the ad has its object id when it is returned.
        ad.save();
        return ad;
    }

    /** The message of the alert on top, or null. */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null covers both no dialog at all and a dialog that has been dismissed.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static Intent launcherIntent() {
        // The explicit class name makes Robolectric's buildActivity start Home as the launcher
        // would.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("beldadex.solutions.com.usca", Home.class.getName());
    }
}
