/*
 * Tests the Settings screen as a logged-in user reaches it: from Home, through the tab-5 Account
 * screen, then Account's settings button. Each screen is built by Robolectric from the intent the
 * screen before it started. The push switch is stored in shared preferences and read back when
 * Home starts. Log Out returns to Home, after which Account forwards to Intro.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestCase {

    /** Opens the tab-5 Account screen from Home and returns what its settings button starts. */
    static Intent settingsFromAccount() {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.findViewById(R.id.tab5).performClick();
        // getNextStartedActivity takes the intent that the tab click queued off the queue, so the
        // click must come before this read.
        Account account = Robolectric.buildActivity(Account.class, shadowOf(home).getNextStartedActivity()).setup().get();
        account.findViewById(R.id.accSettingsButt).performClick();
        return shadowOf(account).getNextStartedActivity();
    }

    // Job 16: the push switch is saved and read by Home on the next start; Log Out sends the gates to Intro.
    @Test
    public void pushSwitchIsKeptAndLogOutSendsGatesToIntro() throws Exception {
        newUser("Sue Settings");
        Settings settings = Robolectric.buildActivity(Settings.class, settingsFromAccount()).setup().get();
        Switch push = settings.findViewById(R.id.setPushSwitch);
        assertFalse(push.isChecked());
        push.performClick();
        assertTrue(Configurations.prefs.getBoolean("allowPush", false));

        // The static flag is forced to false, so the assertTrue below can only pass if Home's
        // setup reads "allowPush" back from the preferences.
        Configurations.allowPush = false;
        Robolectric.buildActivity(Home.class, launcherIntent()).setup();
        assertTrue(Configurations.allowPush);
        // Settings is opened a second time to show that the switch starts from the saved value and
        // does not default to off.
        settings = Robolectric.buildActivity(Settings.class, settingsFromAccount()).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.setPushSwitch)).isChecked());

        settings.findViewById(R.id.setLogoutButt).performClick();
        // After Log Out the test expects getCurrentUser to still return a user, but one with no
        // objectId, so this line does not throw.
        assertNull(ParseUser.getCurrentUser().getObjectId());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // The Home that Log Out started is followed to tab 5. This shows that, without a logged-in
        // user, Account starts Intro.
        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        home.findViewById(R.id.tab5).performClick();
        Account account = Robolectric.buildActivity(Account.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(Intro.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }
}
