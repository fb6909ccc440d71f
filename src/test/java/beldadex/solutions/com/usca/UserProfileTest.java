/*
 * Tests the UserProfile screen. It shows a seller's selling, sold and liked ads, lets the viewer
 * follow or unfollow the seller, and offers block, unblock and report. Users and ads are created
 * in order through the shared test base, so the last newUser is the viewer and the ads sit between
 * the users. The profile fills in from background work, so the tests poll with waitFor instead of
 * asserting at once. Helpers open a profile, read the single ad shown in the grid, and pick a row
 * from the options dialog.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.UUID;

public class UserProfileTest extends AppTestCase {

    /**
     * The random 8-character token goes into names and titles. This makes the name and text checks
     * and the counts match only rows made by this test.
     */
    final String token = UUID.randomUUID().toString().substring(0, 8);

    /**
     * The profile is opened by its "userID" extra. Because the user loads in the background, the
     * method waits until the name field is non-empty before returning.
     */
    static UserProfile openProfile(ParseUser user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("userID", user.getObjectId());
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        waitFor(() -> ((TextView) profile.findViewById(R.id.upFullnameTxt)).length() > 0);
        return profile;
    }

    /**
     * Returns an id only when the grid holds exactly one ad. With no adapter, or with 0 or 2 or
     * more items, it returns null, so waiting for a given id also waits for the list to narrow to
     * that one ad.
     */
    static String shownAdId(GridView grid) {
        return grid.getAdapter() == null || grid.getAdapter().getCount() != 1 ? null
                : ((ParseObject) grid.getAdapter().getItem(0)).getObjectId();
    }

    /**
     * Expects the click to show a support AlertDialog. The row is clicked by position, so index 0
     * is the first option.
     */
    static void chooseOption(View optionsButt, int index) {
        optionsButt.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    // Job 17: the seller's avatar on an ad opens their profile with their selling, sold and liked ads.
    @Test
    public void sellerAvatarOpensProfileWithSellingSoldAndLikedAds() throws Exception {
        // The chair is made before Ann exists, so Ann can only see it under Liked. The lamp and
        // the desk follow Ann's newUser and are expected to be hers.
        newUser("Carl");
        ParseObject liked = newAd(token + " chair", 5, "Pets Stuff");
        ParseUser ann = newUser("Ann " + token);
        ParseObject selling = newAd(token + " lamp", 10, "Pets Stuff");
        ParseObject sold = newAd(token + " desk", 20, "Pets Stuff");
        sold.put(Configurations.ADS_IS_SOLD, true);
        sold.save();
        liked.put(Configurations.ADS_LIKED_BY, Collections.singletonList(ann.getObjectId()));
        liked.save();
        // Bob is created last, so the profile is seen by someone other than Ann.
        newUser("Bob");

        Intent adIntent = new Intent(app, AdInfo.class).putExtra("objectID", selling.getObjectId());
        AdInfo adInfo = AdInfoTest.loaded(Robolectric.buildActivity(AdInfo.class, adIntent).setup().get());
        adInfo.findViewById(R.id.adinfoAvatarImg).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the getNextStartedActivity
        // call below still receives it.
        waitFor(() -> shadowOf(adInfo).peekNextStartedActivity() != null);
        Intent intent = shadowOf(adInfo).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), intent.getComponent().getClassName());
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, intent).setup().get();

        GridView grid = profile.findViewById(R.id.upAdsGridView);
        waitFor(() -> ("Ann " + token).equals(((TextView) profile.findViewById(R.id.upFullnameTxt)).getText().toString()));
        // The default list must hold only the lamp. shownAdId needs exactly one item, so the sold
        // desk or the liked chair showing here would keep the wait from passing.
        waitFor(() -> selling.getObjectId().equals(shownAdId(grid)));
        profile.findViewById(R.id.upSoldButt).performClick();
        waitFor(() -> sold.getObjectId().equals(shownAdId(grid)));
        profile.findViewById(R.id.upLikedButt).performClick();
        waitFor(() -> liked.getObjectId().equals(shownAdId(grid)));
    }

    // Job 18: follow then unfollow a seller: Follow row, followedBy on their ads, a notification and a push.
    @Test
    public void followAndUnfollowSeller() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        PushTest.linkDevice(); // links this device to Ann
        ParseUser bob = newUser("Bob " + token);

        UserProfile profile = openProfile(ann);
        Button follow = profile.findViewById(R.id.upFollowButt);
        waitFor(() -> ((GridView) profile.findViewById(R.id.upAdsGridView)).getAdapter() != null);
        // The query is built once, and each count() runs it again, so it reflects the Follow rows
        // at that moment.
        ParseQuery<ParseObject> follows = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME)
                .whereEqualTo(Configurations.FOLLOW_CURRENT_USER, bob).whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, ann);

        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("Following"));
        assertEquals(1, follows.count());
        // fetch() reloads the ad on every poll, so the wait sees the followedBy change made by the
        // background save.
        waitFor(() -> ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).contains(bob.getObjectId()));
        String text = "Bob " + token + " started to follow you";
        assertEquals(1, ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME)
                .whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, ann).whereEqualTo(Configurations.NOTIFICATIONS_TEXT, text).count());
        // The push that carries this text is expected to include Ann's id as "userID" in its JSON.
        assertTrue(PushTest.pushLine(text).contains("\"userID\":\"" + ann.getObjectId() + "\""));

        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("Follow"));
        assertEquals(0, follows.count());
        waitFor(() -> !ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).contains(bob.getObjectId()));

        follow.performClick(); // the Follow row goes elsewhere while the button shows Following
        waitFor(() -> follow.getText().toString().equals("Following"));
        // Deleting the row leaves the button showing Following with no row behind it. The next
        // click is still expected to switch the button back to Follow.
        follows.getFirst().delete();
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("Follow"));
    }

    // onCreate returns before the user is loaded; the profile fills in from the background fetch.
    @Test
    public void profileLoadsUserInBackground() throws Exception {
        ParseUser ann = newUser("Ann " + token);
        Intent intent = new Intent(app, UserProfile.class).putExtra("userID", ann.getObjectId());
        // Stopping after create() lets the test see the empty name before start and resume. The
        // wait below then polls until the fetch fills the name in.
        ActivityController<UserProfile> profile = Robolectric.buildActivity(UserProfile.class, intent).create();
        TextView name = profile.get().findViewById(R.id.upFullnameTxt);
        assertEquals("", name.getText().toString());
        profile.start().resume().visible();
        waitFor(() -> name.getText().toString().equals("Ann " + token));
    }

    // Job 19: block, unblock and report a user from their profile's options.
    @Test
    public void blockUnblockAndReportUser() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        bob.remove(Configurations.USER_HAS_BLOCKED); // a user who never had a block list
        // Saved so that Bob's stored row also lacks the list. The first block is then expected to
        // add Ann to a list that did not exist yet.
        bob.save();
        UserProfile profile = openProfile(ann);
        View options = profile.findViewById(R.id.upOptionsButt);

        // Option 0 toggles the block: the first pick blocks Ann and the second unblocks her.
        // Option 1 reports her.
        chooseOption(options, 0);
        waitFor(() -> alertMessage() != null && alertMessage().equals("You have blocked Ann"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.upBlockedLayout).getVisibility());
        // Bob is read again through a query, not from the local object, so the check sees the
        // saved row.
        assertTrue(ParseUser.getQuery().get(bob.getObjectId()).getList(Configurations.USER_HAS_BLOCKED).contains(ann.getObjectId()));

        chooseOption(options, 0);
        waitFor(() -> alertMessage() != null && alertMessage().equals("You have unlocked Ann"));
        assertFalse(ParseUser.getQuery().get(bob.getObjectId()).getList(Configurations.USER_HAS_BLOCKED).contains(ann.getObjectId()));

        chooseOption(options, 1);
        // A report is expected to flag Ann's ad and also Ann's own user row.
        waitFor(() -> ad.fetch().getBoolean(Configurations.ADS_IS_REPORTED));
        assertTrue(ParseUser.getQuery().get(ann.getObjectId()).getBoolean("isReported"));
    }

    // A guest sees no follow button and is sent to Intro by the options button.
    @Test
    public void guestCanNotFollowOrBlock() throws Exception {
        ParseUser ann = newUser("Ann");
        // Logging out before the profile opens makes the viewer a guest. The options button then
        // starts Intro instead of showing the dialog.
        ParseUser.logOut();
        UserProfile profile = openProfile(ann);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.upFollowButt).getVisibility());
        profile.findViewById(R.id.upOptionsButt).performClick();
        assertEquals(Intro.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
