/*
 * Tests of the comments screen, Comments, reached through AdInfo's comments button. open starts it
 * with the intent AdInfo sends, send types and submits a comment, and rows waits for exactly n
 * rows and renders each one as "author: comment". The tests cover two users commenting in turn, an
 * empty comment, and a guest.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.Configurations.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommentsTest extends AppTestCase {

    /** Comments as AdInfo's comments button opens it for the ad. */
    static Comments open(ParseObject ad) {
        AdInfo info = AdInfoTest.open(ad);
        info.findViewById(R.id.adCommentsButt).performClick();
        // Comments is built from the intent AdInfo started, so the extras AdInfo sets are the ones
        // used.
        return Robolectric.buildActivity(Comments.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    /** The rows the screen shows, as "author: comment", once there are n. */
    static List<String> rows(Comments screen, int n) {
        // Waiting for an exact count also makes rows serve as a wait for a just-sent comment to
        // appear.
        waitFor(() -> screen.commentsListView.getAdapter() != null && screen.commentsListView.getAdapter().getCount() == n);
        ListAdapter adapter = screen.commentsListView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Passing no view to reuse makes the adapter build a fresh cell for each position.
            View cell = adapter.getView(i, null, screen.commentsListView);
            rows.add(((TextView) cell.findViewById(R.id.ccomFullnameTxt)).getText() + ": "
                    + ((TextView) cell.findViewById(R.id.ccomCommentTxt)).getText());
        }
        return rows;
    }

    static void send(Comments screen, String text) {
        screen.commentTxt.setText(text);
        screen.sendButt.performClick();
    }

    // Job 10: two users' comments on one ad show to both, oldest first, with their authors.
    @Test
    public void twoUsersCommentsShowToBothInOrder() throws Exception {
        ParseUser first = newUser("Commenter One");
        ParseObject ad = newAd("Guitar " + AdInfoTest.token(), 300, "Electronics");
        Comments screen = open(ad);
        send(screen, "Still available?");
        // The result is ignored; the call only waits until the first comment is saved and shown.
        rows(screen, 1);

        // newUser logs the first commenter out and signs in the second.
        newUser("Commenter Two");
        screen = open(ad);
        // The new screen must already show the first comment before the second user sends one.
        rows(screen, 1);
        send(screen, "I want it too");
        List<String> expected = Arrays.asList("Commenter One: Still available?", "Commenter Two: I want it too");
        assertEquals(expected, rows(screen, 2));

        // Back as the first user, a new screen must show the same two rows in the same order.
        ParseUser.logIn(first.getUsername(), "secret");
        assertEquals(expected, rows(open(ad), 2));
    }

    @Test
    public void emptyCommentAlertsAndSavesNothing() throws Exception {
        newUser("Commenter Empty");
        ParseObject ad = newAd("Drum " + AdInfoTest.token(), 80, "Electronics");
        Comments screen = open(ad);
        rows(screen, 0);
        send(screen, "");
        // The alert is checked without waiting, so it must appear as soon as the button is tapped.
        assertEquals("Please type a comment.", alertMessage());
        // The server holds no comment pointing at this ad.
        assertEquals(0, ParseQuery.getQuery(COMMENTS_CLASS_NAME).whereEqualTo(COMMENTS_AD_POINTER, ad).count());
    }

    @Test
    public void guestIsAskedToLogInToComment() throws Exception {
        newUser("Seller Guest");
        ParseObject ad = newAd("Flute " + AdInfoTest.token(), 60, "Electronics");
        // The screen is opened as a guest, so the comments button is expected to ask for a login
        // instead of opening Comments.
        ParseUser.logOut();
        AdInfo info = AdInfoTest.open(ad);
        info.findViewById(R.id.adCommentsButt).performClick();
        assertEquals("You must be logged in to comment. Want to Login now?", alertMessage());
    }
}
