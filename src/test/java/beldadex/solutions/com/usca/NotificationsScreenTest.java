/*
 * Tests for the notifications tab. Notifications are saved straight to Parse with a sender and a
 * receiver, and NotificationsScreen is opened on tab 3 through FollowingAdsTest.tabIntent. Rows
 * are rendered by calling the adapter's getView directly. The first test follows one notification
 * through display, a tap that opens the sender's profile, and a long-press delete. The second
 * checks that a recycled row never shows a sender fetched for the notification it held before.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.UUID;

public class NotificationsScreenTest extends AppTestCase {

    /**
     * Stores the sender under CURRENT_USER and the receiver under OTHER_USER. It saves
     * synchronously, so the screen's query already sees the row.
     */
    static ParseObject newNotification(ParseUser sender, ParseUser receiver, String text) throws Exception {
        ParseObject note = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        note.put(Configurations.NOTIFICATIONS_CURRENT_USER, sender);
        note.put(Configurations.NOTIFICATIONS_OTHER_USER, receiver);
        note.put(Configurations.NOTIFICATIONS_TEXT, text);
        note.save();
        return note;
    }

    // Job 21: tab 3 lists my notifications; a tap opens the sender's profile, a long press deletes it.
    @Test
    public void tab3ListsNotificationsThatOpenSenderAndDelete() throws Exception {
        // A random suffix lets the displayed full name be matched to this sender alone.
        String name = "Bob " + UUID.randomUUID().toString().substring(0, 8);
        ParseUser bob = newUser(name);
        // Ann is created last and is the current user, so the notification addressed to her is the
        // one her tab lists.
        ParseUser ann = newUser("Ann");
        ParseObject note = newNotification(bob, ann, name + " started to follow you");

        NotificationsScreen screen = Robolectric.buildActivity(NotificationsScreen.class, FollowingAdsTest.tabIntent(R.id.tab3)).setup().get();
        ListView list = screen.findViewById(R.id.notNotificationslistView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        TextView fullname = list.getAdapter().getView(0, null, list).findViewById(R.id.cnotFullnameTxt);
        // The sender's name appears only after a background fetch, hence the wait.
        waitFor(() -> fullname.getText().toString().equals(name));

        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getObjectId(), profile.getStringExtra("userID"));

        // The long-click listener is called directly, because performItemClick only simulates a
        // tap.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME).whereEqualTo("objectId", note.getObjectId()).count());
    }

    // A row reused before its first sender is fetched shows only the notification it now holds.
    @Test
    public void reusedRowShowsItsOwnNotification() throws Exception {
        ParseUser bob = newUser("Bob");
        ParseUser carl = newUser("Carl");
        // Ann is created last so that she is current and both notifications are hers.
        ParseUser ann = newUser("Ann");
        for (ParseUser sender : Arrays.asList(bob, carl)) newNotification(sender, ann, "liked your ad");
        NotificationsScreen screen = Robolectric.buildActivity(NotificationsScreen.class, FollowingAdsTest.tabIntent(R.id.tab3)).setup().get();
        ListView list = screen.findViewById(R.id.notNotificationslistView);
        waitFor(() -> list.getAdapter() != null);
        ((ParseObject) list.getAdapter().getItem(0)).getParseObject(Configurations.NOTIFICATIONS_CURRENT_USER).fetch();
        ParseObject older = (ParseObject) list.getAdapter().getItem(1); // its sender not yet loaded
        ParseObject late = ParseObject.createWithoutData("_User", bob.getObjectId());
        // Row 1 now points to an unfetched Bob, so binding it starts a background fetch that ends
        // later.
        older.put(Configurations.NOTIFICATIONS_CURRENT_USER, late);
        View row = list.getAdapter().getView(1, null, list);
        // The same view is rebound to row 0 before Bob's fetch returns.
        list.getAdapter().getView(0, row, list);
        waitFor(late::isDataAvailable);
        idleFor(500);
        // After Bob's fetch and a further half second, the row must still name Carl. A late
        // callback writing Bob into the reused view would fail here.
        assertEquals("Carl", ((TextView) row.findViewById(R.id.cnotFullnameTxt)).getText().toString());
    }
}
