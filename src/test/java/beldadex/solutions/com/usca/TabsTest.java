/*
 * Tests the bottom tab bar by walking through the five tab screens in order and pressing each
 * other tab button on every screen. A second test checks that a guest is sent to Intro. TABS and
 * BUTTONS are matched by index. The walk moves from one screen to the next by building an activity
 * from the intent that the previous click started.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsTest extends AppTestCase {

    /**
     * BUTTONS[i] is expected to start TABS[i], so the two arrays must list the tabs in the same
     * order.
     */
    static final Class<?>[] TABS = {Home.class, FollowingAds.class, NotificationsScreen.class, Chats.class, Account.class};
    static final int[] BUTTONS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};

    // Job 26: on each of the five tabs every other tab button opens its tab; Account opens from the bar.
    @Test
    public void tabBarMovesBetweenTheFiveTabs() throws Exception {
        newUser("Tab User");
        Activity screen = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        for (int from = 0; from < TABS.length; from++) {
            Intent next = null;
            for (int to = 0; to < TABS.length; to++) {
                if (to == from) continue;
                // Clearing the queue makes the read below return this click's intent, not one left
                // over from setup or from an earlier click.
                shadowOf(screen).clearNextStartedActivities();
                screen.findViewById(BUTTONS[to]).performClick();
                Intent started = shadowOf(screen).getNextStartedActivity();
                assertEquals(TABS[to].getName(), started.getComponent().getClassName());
                // The intent for the next tab in order is kept so the outer loop can move to that
                // tab. For example, from = 4 (Account) gives (4 + 1) % 5 = 0, so the walk ends
                // back on Home.
                if (to == (from + 1) % TABS.length) next = started;
            }
            // next is never null here, because (from + 1) % 5 never equals from, so the inner loop
            // always sets it.
            screen = Robolectric.buildActivity(TABS[(from + 1) % TABS.length].asSubclass(Activity.class), next).setup().get();
            // Account is reached here from Chats as a tab. It is expected to show the user's name
            // and to hide the back button.
            if (screen instanceof Account) {
                assertEquals("Tab User", ((TextView) screen.findViewById(R.id.accFullnameTxt)).getText().toString());
                assertEquals(View.INVISIBLE, screen.findViewById(R.id.accBackButt).getVisibility());
            }
        }
    }

    // A guest who taps tabs 2 to 5 is sent to Intro.
    @Test
    public void guestTabsGoToIntro() {
        Activity home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        // The loop starts at index 1, which skips Home.
        for (int tab = 1; tab < TABS.length; tab++) {
            home.findViewById(BUTTONS[tab]).performClick();
            // Each tab screen is built from the intent that Home queued, and is expected to start
            // Intro straight away.
            Activity screen = Robolectric.buildActivity(TABS[tab].asSubclass(Activity.class),
                    shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals(Intro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
