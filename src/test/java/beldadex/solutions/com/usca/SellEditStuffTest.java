/*
 * Tests for SellEditStuff, run against Parse: new sales started from Home, owner edits from
 * AdInfo, and the alerts for missing or bad input. Photos come in by two routes. For the camera,
 * the test writes JPEG bytes to the activity's file before returning RESULT_OK with no data. For
 * the gallery, it registers a content URI with the shadow resolver and returns that URI as the
 * result's data. Small helpers act on the latest AlertDialog and poll for alert text, because
 * saves finish in the background and report through alerts. Outcomes are checked by reading the ad
 * back from Parse.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class SellEditStuffTest extends AppTestCase {

    static byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8×8 JPEG. Its width of 8 is how a later test recognises which photo was stored.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    /**
     * The index serves as both the position and the id of the clicked list item.
     */
    static void pick(int index) { dialog().getListView().performItemClick(null, index, index); }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the alert a background save shows, matching only part of its text.
     */
    static void waitAlert(String part) { waitFor(() -> alertMessage() != null && alertMessage().contains(part)); }
    /**
     * Fetches a fresh copy by id; the test's own ParseObject is not updated by the activity's
     * saves.
     */
    static ParseObject stored(ParseObject ad) throws Exception { return ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).get(ad.getObjectId()); }

    /**
     * The follow row that the sale reads to fill the new ad's followed-by list.
     */
    static void follow(ParseUser follower, ParseUser seller) throws Exception {
        ParseObject follow = new ParseObject(Configurations.FOLLOW_CLASS_NAME);
        follow.put(Configurations.FOLLOW_CURRENT_USER, follower);
        follow.put(Configurations.FOLLOW_IS_FOLLOWING, seller);
        follow.save();
    }
    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    // Job 12: Sell from Home with a camera and a gallery photo (no category first: alert); the ad is saved with keywords
    // and followers, then promote is offered.
    @Test
    public void sellsNewAdWithPhotosKeywordsAndFollowers() throws Exception {
        String tok = "t" + UUID.randomUUID().toString().substring(0, 8);
        ParseUser follower = newUser("Fay Follower");
        // The seller is created last, so the seller is the current user who sells.
        ParseUser seller = newUser("Sid Seller");
        follow(follower, seller);

        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.findViewById(R.id.hSellStuffButt).performClick();
        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Opening a new sale asks for the first photo straight away through the camera.
        Intent camera = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera result has no data, so the activity reads the photo from its file; the test
        // creates the directory and writes the JPEG there first.
        sell.file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sell.file)) { out.write(image()); }
        shadowOf(sell).receiveResult(camera, Activity.RESULT_OK, null);

        sell.findViewById(R.id.sesPhoto2Butt).performClick();
        // Item 1 is the gallery route, answered below with a registered content URI.
        pick(1);
        Uri uri = Uri.parse("content://media/external/images/media/" + tok);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image()));
        shadowOf(sell).receiveResult(shadowOf(sell).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        type(sell, R.id.sesAdTitleTxt, "Red bike " + tok);
        type(sell, R.id.sesAdPriceTxt, "120");
        type(sell, R.id.sesDescriptionTxt, "Barely used");
        // The assertion further down expects not negotiable after this single click.
        sell.findViewById(R.id.sesNegotiableSwitch).performClick();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).whereEqualTo(Configurations.ADS_TITLE, "Red bike " + tok);
        sell.findViewById(R.id.sesSellButt).performClick(); // no category yet: alert, nothing saved
        assertTrue(alertMessage().startsWith("Please make sure you have inserted"));
        assertEquals(0, query.count());
        sell.findViewById(R.id.sesCategoryButt).performClick();
        // Item 8 is stored as the category "Vehicles", as asserted below.
        pick(8);
        sell.findViewById(R.id.sesSellButt).performClick();
        waitAlert("Promote");

        // The followed-by list can fill after the Promote alert, so wait until it is non-empty.
        waitFor(() -> !query.getFirst().getList(Configurations.ADS_FOLLOWED_BY).isEmpty());
        ParseObject ad = query.getFirst();
        assertEquals(seller.getObjectId(), ad.getParseUser(Configurations.ADS_SELLER_POINTER).getObjectId());
        assertEquals(120, ad.getInt(Configurations.ADS_PRICE));
        assertFalse(ad.getBoolean(Configurations.ADS_IS_NEGOTIABLE));
        assertEquals("Vehicles", ad.getString(Configurations.ADS_CATEGORY));
        assertEquals(LAT, ad.getParseGeoPoint(Configurations.ADS_LOCATION).getLatitude(), 1e-6);
        // Keywords are lowercase words taken from the title, the description and the seller's full
        // name.
        assertTrue(ad.getList(Configurations.ADS_KEYWORDS).containsAll(Arrays.asList("red", "bike", "barely", "used", "sid", "seller")));
        assertEquals(Arrays.asList(follower.getObjectId()), ad.getList(Configurations.ADS_FOLLOWED_BY));
        assertTrue(ad.getList(Configurations.ADS_LIKED_BY).isEmpty());
        assertNotNull(ad.getParseFile(Configurations.ADS_IMAGE1));
        assertNotNull(ad.getParseFile(Configurations.ADS_IMAGE2));

        // Clear the earlier starts so that the next started activity is the one launched by
        // confirming Promote.
        shadowOf(sell).clearNextStartedActivities();
        confirm();
        Intent promote = shadowOf(sell).getNextStartedActivity();
        assertEquals(IAPController.class.getName(), promote.getComponent().getClassName());
        assertEquals(ad.getObjectId(), promote.getStringExtra("objectID"));
    }

    // Job 13: the owner opens Edit Ad from AdInfo's options, updates the ad, marks it sold and deletes it.
    @Test
    public void editsMarksSoldAndDeletesOwnAd() throws Exception {
        newUser("Ed Owner");
        ParseObject ad = newAd("Lamp " + UUID.randomUUID().toString().substring(0, 8), 40, "Electronics");
        ActivityController<AdInfo> info = Robolectric.buildActivity(AdInfo.class,
                new Intent(app, AdInfo.class).putExtra("objectID", ad.getObjectId())).setup();
        AdInfoTest.loaded(info.get());
        info.get().findViewById(R.id.adinfoOptionsButt).performClick();
        // The options list dialog shows only after AdInfo has handled the click, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().getListView() != null);
        pick(0);

        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class, shadowOf(info.get()).getNextStartedActivity()).setup().get();
        assertEquals(ad.getString(Configurations.ADS_TITLE), ((EditText) sell.findViewById(R.id.sesAdTitleTxt)).getText().toString());
        type(sell, R.id.sesAdPriceTxt, "35");
        sell.findViewById(R.id.sesSellButt).performClick();
        waitAlert("Promote");
        assertEquals(35, stored(ad).getInt(Configurations.ADS_PRICE));
        // An ad made by newAd and edited without touching the switch stays not negotiable.
        assertFalse(stored(ad).getBoolean(Configurations.ADS_IS_NEGOTIABLE));

        sell.findViewById(R.id.sesMarkAsSoldButt).performClick();
        confirm();
        waitAlert("marked as Sold");
        assertTrue(stored(ad).getBoolean(Configurations.ADS_IS_SOLD));
        sell.findViewById(R.id.sesSellButt).performClick(); // an update after marking sold keeps it sold
        waitAlert("Promote");
        assertTrue(stored(ad).getBoolean(Configurations.ADS_IS_SOLD));

        sell.findViewById(R.id.sesdeleteItemButt).performClick();
        confirm();
        waitAlert("deleted");
        assertEquals(0, ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).whereEqualTo("objectId", ad.getObjectId()).count());
        // On restart, AdInfo finds its ad deleted and finishes.
        info.stop().restart();
        assertTrue(info.get().isFinishing());
    }

    SellEditStuff newSale(String title, String price) {
        // Passing isFirstPhoto opens a blank sale. Its first camera request stays pending for
        // tests that answer it, and category item 8 is picked.
        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class, new Intent(app, SellEditStuff.class).putExtra("isFirstPhoto", true)).setup().get();
        type(sell, R.id.sesAdTitleTxt, title);
        type(sell, R.id.sesAdPriceTxt, price);
        type(sell, R.id.sesDescriptionTxt, "Works well");
        sell.findViewById(R.id.sesCategoryButt).performClick();
        pick(8);
        return sell;
    }

    // Without a place, or with a price that is not a whole number, Sell alerts and hides the progress.
    @Test
    public void sellAlertsWithoutPlaceOrWholePrice() throws Exception {
        newUser("Pat Price");
        // Denying location permission leaves the sale without a place.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SellEditStuff sell = newSale("Clock", "12.5");
        sell.findViewById(R.id.sesSellButt).performClick();
        assertTrue(alertMessage().endsWith("• Category\n• Location"));
        // Setting a chosen location lets the second press get past the place check and stop at the
        // price "12.5".
        Configurations.chosenLocation = new Location("map");
        sell.findViewById(R.id.sesSellButt).performClick();
        assertEquals("Please insert the Price as a whole number.", alertMessage());
        // A null hud shows that the progress indicator was dismissed after the alert.
        assertNull(Configurations.hud);
    }

    // With every location provider off, a new sale falls back to New York and says so.
    @Test
    public void newSaleWithoutProvidersUsesNewYork() throws Exception {
        newUser("Nia Noloc");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled, so no location can be found when the screen is set up.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class, new Intent(app, SellEditStuff.class).putExtra("isFirstPhoto", true)).setup().get();
        assertTrue(alertMessage().startsWith("We can not obtain your location"));
        assertEquals("New York, USA", ((TextView) sell.findViewById(R.id.sesLocationButt)).getText().toString());
    }

    // A photo taken for slot two after the first camera is cancelled, then retaken there, is the ad's only image.
    @Test
    public void photoOfSlotTwoIsSavedAsFirstImage() throws Exception {
        newUser("Gil Gallery");
        String title = "Vase " + UUID.randomUUID().toString().substring(0, 8);
        SellEditStuff sell = newSale(title, "15");
        // The first camera request is cancelled, so slot one never gets a photo.
        shadowOf(sell).receiveResult(shadowOf(sell).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Slot two is shot twice with the camera (item 0); the second photo replaces the first.
        for (int k = 0; k < 2; k++) {
            sell.findViewById(R.id.sesPhoto2Butt).performClick();
            pick(0);
            sell.file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(sell.file)) { out.write(image()); }
            shadowOf(sell).receiveResult(shadowOf(sell).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        sell.findViewById(R.id.sesSellButt).performClick();
        waitAlert("Promote");
        ParseObject ad = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).whereEqualTo(Configurations.ADS_TITLE, title).getFirst();
        assertNull(ad.getParseFile(Configurations.ADS_IMAGE2));
        byte[] data = ad.getParseFile(Configurations.ADS_IMAGE1).getData();
        // The stored first image decodes to the 8-pixel-wide test JPEG.
        assertEquals(8, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
    }

    // Followers whose lookups end out of order are all saved on the new ad: Sam's 2 MB bio makes
    // his lookup end after Fay's, whose row comes last.
    @Test
    public void savesEveryFollower() throws Exception {
        ParseUser slow = newUser("Sam Slow");
        // Two million 'x' characters, made by replacing the NULs of a fresh char array. The large
        // bio makes Sam's user the slower lookup.
        slow.put(Configurations.USER_BIO, new String(new char[2000000]).replace('\0', 'x'));
        slow.save();
        ParseUser fast = newUser("Fay Fast");
        ParseUser seller = newUser("Sid Seller");
        for (ParseUser follower : Arrays.asList(slow, fast)) follow(follower, seller);
        String title = "Harp " + UUID.randomUUID().toString().substring(0, 8);
        newSale(title, "300").findViewById(R.id.sesSellButt).performClick();
        waitAlert("Promote");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).whereEqualTo(Configurations.ADS_TITLE, title);
        // Both followers must be on the ad, whatever order their lookups finished in.
        waitFor(() -> query.getFirst().getList(Configurations.ADS_FOLLOWED_BY).size() == 2);
    }

    // Updating a sold ad keeps it sold.
    @Test
    public void updatingSoldAdKeepsItSold() throws Exception {
        newUser("Sol Sold");
        ParseObject ad = newAd("Desk " + UUID.randomUUID().toString().substring(0, 8), 70, "Home & Garden");
        // The ad is marked sold before the edit screen opens, so the update starts from a sold ad.
        ad.put(Configurations.ADS_IS_SOLD, true);
        ad.save();
        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class,
                new Intent(app, SellEditStuff.class).putExtra("objectID", ad.getObjectId())).setup().get();
        sell.findViewById(R.id.sesSellButt).performClick();
        waitAlert("Promote");
        assertTrue(stored(ad).getBoolean(Configurations.ADS_IS_SOLD));
    }
}
