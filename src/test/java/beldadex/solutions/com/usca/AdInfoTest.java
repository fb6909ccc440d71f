/*
 * Robolectric tests that drive the ad detail screen, AdInfo, against the Parse server. Each test
 * seeds users and ads through the AppTestCase helpers, opens the screen, and acts on its views. It
 * then polls both the views and the server's copy of the ad with waitFor until the expected state
 * shows up. The static helpers at the end are shared with other test classes: token keeps titles
 * unique, photo builds a JPEG ParseFile, serverAd refetches the ad, open and openFromHome start
 * AdInfo and return only after its background load has filled the title, and options opens and
 * checks the options list.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.Configurations.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.UUID;

public class AdInfoTest extends AppTestCase {

    // Job 6: a grid cell on Home opens the ad: photo, details, seller, map pin; the visit is counted on the server.
    @Test
    public void gridCellOpensTheAdAndCountsTheView() throws Exception {
        // newUser leaves the seller logged in, so newAd below saves the ad as the seller's; the
        // avatar matters because the wait further down also needs the seller's image to be drawn.
        ParseUser seller = newUser("Seller Six");
        seller.put(USER_AVATAR, photo());
        seller.save();
        ParseObject ad = newAd("Lamp " + token(), 120, "Home & Garden");
        ad.put(ADS_IS_NEGOTIABLE, true);
        ad.put(ADS_IMAGE1, photo());
        ad.save();
        // The screen is opened as a guest, and the view is still expected to be counted.
        ParseUser.logOut();

        AdInfo info = openFromHome(ad);
        waitFor(() -> info.adImage.getDrawable() != null && info.avatarImg.getDrawable() != null);
        assertEquals(ad.getString(ADS_TITLE), info.adTitletxt.getText().toString());
        // The price line joins the 120 set by newAd with the negotiable flag set to true above.
        assertEquals("$120 - Negotiable", info.adPriceTxt.getText().toString());
        // The ad was saved moments ago, so its age reads either "just now" or a count of seconds;
        // the pattern accepts both the singular and the plural form.
        assertTrue(info.adDateTxt.getText().toString().matches("just now|\\d+ seconds? ago"));
        // A fresh ad saved with 0 views is expected to show 1, its count including this visit; the
        // wait below checks that the same increment reaches the server.
        assertEquals("1", info.adViewsTxt.getText().toString());
        assertEquals("0", info.likesTxt.getText().toString());
        assertEquals(ad.getString(ADS_DESCRIPTION), info.adDescriptionTxt.getText().toString());
        // newAd stores the point LAT, LNG, which the screen is expected to show as this place
        // name.
        assertEquals("New York, United States", info.adLocationTxt.getText().toString());
        // The count is saved in the background, so the server copy is polled rather than read
        // once.
        waitFor(() -> serverAd(ad).getInt(ADS_VIEWS) == 1);

        // the pin sits at the map's centre: a tap on it opens the ad's place in a maps app
        float x = info.mapView.getWidth() / 2f, y = info.mapView.getHeight() / 2f;
        // Both events share the down time t, and the up event comes 50 ms later, so the pair reads
        // as a short tap at one point.
        long t = SystemClock.uptimeMillis();
        info.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        info.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // getNextStartedActivity removes the intent from the shadow's queue, so later checks in
        // this test would see only newer intents.
        Intent geo = shadowOf(info).getNextStartedActivity();
        // Action and data are joined into one string so that a single assertion reports both on
        // failure; the coordinates are LAT and LNG printed with six decimals.
        assertEquals(Intent.ACTION_VIEW + " geo:40.712800,-74.006000", geo.getAction() + " " + geo.getDataString());
    }

    // Job 8: a like is saved on the ad and notifies the seller (a notification and a push to the seller's device); a second tap unlikes.
    @Test
    public void likeNotifiesTheSellerAndUnlikeUndoesIt() throws Exception {
        ParseUser seller = newUser("Seller Eight");
        ParseObject ad = newAd("Chair " + token(), 40, "Home & Garden");
        // This runs while the seller is still the current user, before newUser below logs the
        // seller out.
        PushTest.linkDevice(); // links this device to the seller
        // The buyer is now logged in, so the like below is the buyer's and not the seller's.
        ParseUser buyer = newUser("Buyer Eight");

        AdInfo info = open(ad);
        info.likeButt.performClick();
        waitFor(() -> serverAd(ad).getInt(ADS_LIKES) == 1);
        // The liked-by list holds user object ids, not pointers, and must hold exactly one entry,
        // the buyer's.
        assertEquals(Collections.singletonList(buyer.getObjectId()), serverAd(ad).getList(ADS_LIKED_BY));
        String text = "Buyer Eight liked your ad: '" + ad.getString(ADS_TITLE) + "'";
        // The notification is found by its receiver and its exact text; requiring a count of 1
        // also fails if it was saved twice.
        waitFor(() -> ParseQuery.getQuery(NOTIFICATIONS_CLASS_NAME).whereEqualTo(NOTIFICATIONS_OTHER_USER, seller)
                .whereEqualTo(NOTIFICATIONS_TEXT, text).count() == 1);
        // The push carrying this text must name the seller's object id in its userID field.
        assertTrue(PushTest.pushLine(text).contains("\"userID\":\"" + seller.getObjectId() + "\""));

        // A second tap on the same button removes the like, so both the count and the list must go
        // back to empty.
        info.likeButt.performClick();
        waitFor(() -> serverAd(ad).getInt(ADS_LIKES) == 0);
        assertTrue(serverAd(ad).getList(ADS_LIKED_BY).isEmpty());
    }

    // Without location permission the ad is still pinned (a tap opens its place); an ad that fails to load says why.
    @Test
    public void pinNeedsNoPermissionAndAFailedLoadSaysWhy() throws Exception {
        newUser("Seller Pin");
        ParseObject ad = newAd("Rug " + token(), 70, "Home & Garden");
        // setUpDevice granted both location permissions; denying them here checks that the pin
        // comes from the ad's stored point and not from the device.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AdInfo info = open(ad);
        // touch is given the same start and end point, which makes it a tap at the centre of the
        // map, where the pin sits.
        MapScreenTest.touch(info.mapView, info.mapView.getWidth() / 2f, info.mapView.getHeight() / 2f, info.mapView.getWidth() / 2f, info.mapView.getHeight() / 2f);
        assertEquals("geo:40.712800,-74.006000", shadowOf(info).getNextStartedActivity().getDataString());

        // After the delete the screen is built directly rather than through open, because open
        // would wait for a title that never gets filled.
        ad.delete();
        Robolectric.buildActivity(AdInfo.class, new Intent(app, AdInfo.class).putExtra("objectID", ad.getObjectId())).setup();
        // The load error's message is expected to be shown as the alert's text.
        waitFor(() -> "Object not found.".equals(alertMessage()));
    }

    /**
     * A guest tapping like or options is sent to Intro each time, and no like reaches the server.
     */
    @Test
    public void guestIsSentToIntroToLikeOrSeeOptions() throws Exception {
        newUser("Seller Guest");
        ParseObject ad = newAd("Desk " + token(), 30, "Home & Garden");
        ParseUser.logOut();
        AdInfo info = open(ad);
        info.likeButt.performClick();
        // Each getNextStartedActivity call takes one intent, so the two checks see the two taps in
        // order.
        assertEquals(Intro.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.optionsButt.performClick();
        assertEquals(Intro.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // The count is read from the server, so it proves that the guest's tap saved nothing.
        assertEquals(0, serverAd(ad).getInt(ADS_LIKES));
    }

    // Job 9: another user's ad can be reported (flagged on the server) and shared with its photo.
    @Test
    public void othersAdCanBeReportedAndShared() throws Exception {
        newUser("Seller Nine");
        ParseObject ad = newAd("Bike " + token(), 90, "Sports & Leisure");
        ad.put(ADS_IMAGE1, photo());
        ad.save();
        // The buyer logs in last, so the screen shows someone else's ad and offers only Report and
        // Share.
        newUser("Buyer Nine");
        AdInfo info = open(ad);
        // Sharing attaches the ad's photo, so the test waits until it is drawn before using the
        // options.
        waitFor(() -> info.adImage.getDrawable() != null);

        // Item 0 is Report Ad; it opens a confirmation whose positive button sends the report.
        options(info, "Report Ad", "Share Ad").getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert comes first and the server flag is checked after it, because the flag is saved
        // in the background.
        waitFor(() -> "The Ad has been reported. Thank you".equals(alertMessage()));
        waitFor(() -> serverAd(ad).getBoolean(ADS_IS_REPORTED));

        // Opening options again checks that the list is unchanged after a report; item 1 is Share
        // Ad.
        options(info, "Report Ad", "Share Ad").getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The photo is shared through the app's FileProvider authority, whose root cache
        // setUpDevice clears before each test.
        assertEquals("beldadex.solutions.com.usca.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The share text must end with the ad's title and the seller's full name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(ad.getString(ADS_TITLE) + " - published by Seller Nine"));
    }

    // Job 9 (own ads): the seller's options edit the ad in SellEditStuff or delete it from the server.
    @Test
    public void ownAdCanBeEditedOrDeleted() throws Exception {
        // The seller stays logged in, so the options list gains Edit and Delete ahead of Share.
        newUser("Seller Own");
        ParseObject ad = newAd("Sofa " + token(), 200, "Home & Garden");
        AdInfo info = open(ad);

        options(info, "Edit Ad", "Delete Ad", "Share Ad").getListView().performItemClick(null, 0, 0);
        Intent edit = shadowOf(info).getNextStartedActivity();
        // Class name and objectID extra are joined so that one assertion checks that the edit
        // screen gets this ad.
        assertEquals(SellEditStuff.class.getName() + " " + ad.getObjectId(), edit.getComponent().getClassName() + " " + edit.getStringExtra("objectID"));

        // Item 1 is Delete Ad; its confirmation dialog must be accepted before anything is
        // deleted.
        options(info, "Edit Ad", "Delete Ad", "Share Ad").getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Your Ad has been successfully deleted!".equals(alertMessage()));
        // get on a deleted object throws ParseException with OBJECT_NOT_FOUND; reaching fail means
        // the ad was still there.
        try {
            serverAd(ad);
            fail("the ad is still on the server");
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    /**
     * Takes the first 8 characters of a random UUID, so titles built with it differ between tests
     * and runs on a shared server.
     */
    static String token() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A small photo as SellEditStuff saves one. */
    static ParseFile photo() {
        // An 8 by 8 red bitmap compressed as JPEG at quality 80 gives a small file that the
        // screens can still decode and draw.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return new ParseFile("image.jpg", out.toByteArray());
    }

    /** The ad as the server has it now. */
    static ParseObject serverAd(ParseObject ad) throws ParseException {
        // Queries the server by object id, ignoring the local object's fields; it throws
        // ParseException once the ad is gone.
        return ParseQuery.getQuery(ADS_CLASS_NAME).get(ad.getObjectId());
    }

    /** The grid position of the ad on Home, or -1. */
    static int position(GridView grid, ParseObject ad) {
        // The adapter check sits in the loop condition, so a grid with no adapter yet returns -1
        // instead of failing; items are compared by object id, not by reference.
        for (int i = 0; grid.getAdapter() != null && i < grid.getCount(); i++) {
            if (((ParseObject) grid.getItemAtPosition(i)).getObjectId().equals(ad.getObjectId())) return i;
        }
        return -1;
    }

    /** AdInfo as the ad's grid cell on Home opens it, after searching Home for the ad's title. */
    static AdInfo openFromHome(ParseObject ad) {
        // Home is started with the launcher intent, and searching for the ad's unique title makes
        // it appear among the grid's results.
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        EditText search = home.findViewById(R.id.hSearchEditText);
        search.setText(ad.getString(ADS_TITLE));
        // Calling onEditorAction with the search action runs the same handler that the keyboard's
        // search key would trigger.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> position(grid, ad) >= 0);
        // The position is looked up again after the wait, because it may have changed while
        // results loaded.
        grid.performItemClick(null, position(grid, ad), 0);
        // AdInfo is built from the intent that Home actually started for the tap, so the extras
        // Home sets are the ones tested.
        return loaded(Robolectric.buildActivity(AdInfo.class, shadowOf(home).getNextStartedActivity()).setup().get());
    }

    /** Waits for AdInfo's background load of its ad. */
    static AdInfo loaded(AdInfo info) {
        // The title is filled only once the ad has arrived, so a non-empty title means the load
        // has finished.
        waitFor(() -> info.adTitletxt.length() > 0);
        return info;
    }

    /** AdInfo for the ad, as Home, a chat or a profile starts it. */
    static AdInfo open(ParseObject ad) {
        // The objectID extra names the ad that AdInfo loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdInfo.class).putExtra("objectID", ad.getObjectId());
        return loaded(Robolectric.buildActivity(AdInfo.class, intent).setup().get());
    }

    /** Taps AdInfo's options button and waits for the list, which must hold the expected options. */
    static AlertDialog options(AdInfo info, String... expected) {
        // The dialog is built after the tap; the wait requires it to be an AlertDialog that is
        // showing and has a list.
        info.optionsButt.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The options are checked in order and then counted, so an extra trailing item also fails
        // the test.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], list.getItemAtPosition(i).toString());
        assertEquals(expected.length, list.getCount());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
