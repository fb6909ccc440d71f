/*
 * Robolectric tests of Intro, the sign-up and login screen a guest reaches from Home's Sell
 * button. sellFromHome builds a fresh Home, taps Sell and returns the started intent, and fill
 * builds Intro from that intent and types the four fields. A guest's Sell tap leads to Intro; once
 * logged in, the same tap leads to SellEditStuff.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.UUID;

public class IntroTest extends AppTestCase {

    /** Taps Home's Sell button and returns the screen it starts. */
    static Intent sellFromHome() {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.findViewById(R.id.hSellStuffButt).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * An empty string leaves a field blank, which is how the login cases skip email and full name.
     */
    static Intro fill(Intent intent, String username, String password, String email, String fullname) {
        Intro intro = Robolectric.buildActivity(Intro.class, intent).setup().get();
        ((EditText) intro.findViewById(R.id.introUsernameTxt)).setText(username);
        ((EditText) intro.findViewById(R.id.introPasswordTxt)).setText(password);
        ((EditText) intro.findViewById(R.id.introEmailTxt)).setText(email);
        ((EditText) intro.findViewById(R.id.introFullnameTxt)).setText(fullname);
        return intro;
    }

    // Job 11: a guest tapping Sell gets Intro, signs up, logs out, logs in again, and Sell then opens the sell screen.
    @Test
    public void guestSignsUpAndLogsInThroughIntro() throws Exception {
        Intent gate = sellFromHome();
        assertEquals(Intro.class.getName(), gate.getComponent().getClassName());
        // A username of "i" plus 12 random characters avoids clashing with users left by earlier
        // runs.
        String name = "i" + UUID.randomUUID().toString().substring(0, 12);
        Intro intro = fill(gate, name, "pw", name + "@example.com", "Ivy Intro");
        intro.findViewById(R.id.introSignupButt).performClick();
        waitFor(intro::isFinishing);
        // The saved user is fetched from the server by username, so the fields are checked as
        // stored.
        ParseUser saved = ParseQuery.getUserQuery().whereEqualTo("username", name).getFirst();
        assertEquals("Ivy Intro", saved.getString(Configurations.USER_FULLNAME));
        // Sign-up must store an empty blocked list, not leave the field out.
        assertEquals(Collections.emptyList(), saved.getList(Configurations.USER_HAS_BLOCKED));

        // Logging out makes the next Sell tap lead to Intro again.
        ParseUser.logOut();
        intro = fill(sellFromHome(), name, "pw", "", "");
        intro.findViewById(R.id.introLoginButt).performClick();
        waitFor(intro::isFinishing);
        assertEquals(saved.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // Once logged in, the Sell tap must start SellEditStuff instead of Intro.
        assertEquals(SellEditStuff.class.getName(), sellFromHome().getComponent().getClassName());
    }

    // An empty field alerts and sends nothing; a wrong password shows the server's message.
    @Test
    public void emptyFieldAlertsAndServerErrorIsShown() throws Exception {
        String name = "i" + UUID.randomUUID().toString().substring(0, 12);
        // The full name is left empty, which triggers the fill-in alert.
        Intro intro = fill(sellFromHome(), name, "pw", name + "@example.com", "");
        intro.findViewById(R.id.introSignupButt).performClick();
        assertEquals("Please fill in all the fields to sign up.", alertMessage());
        // The current user has no objectId, so nothing was signed up, and the username query below
        // confirms that the server holds no such user.
        assertNull(ParseUser.getCurrentUser().getObjectId());
        assertEquals(0, ParseQuery.getUserQuery().whereEqualTo("username", name).count());

        ParseUser user = newUser("Wes Wrong");
        ParseUser.logOut();
        intro = fill(sellFromHome(), user.getUsername(), "wrong", "", "");
        intro.findViewById(R.id.introLoginButt).performClick();
        // The server's error arrives after a delay, so the test waits for an alert containing
        // "Invalid".
        waitFor(() -> alertMessage() != null && alertMessage().contains("Invalid"));
        // A failed login keeps Intro open.
        assertFalse(intro.isFinishing());
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }
}
