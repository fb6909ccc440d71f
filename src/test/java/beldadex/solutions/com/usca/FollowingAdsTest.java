/*
 * Robolectric test of the screen behind Home's second tab: it must list only ads whose followed-by
 * list holds the current user's id. When that list is emptied, a refresh must leave the grid with
 * no cells. tabIntent builds a fresh Home, drains the intents it started while setting up, and
 * returns only what the tab click started.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class FollowingAdsTest extends AppTestCase {

    /** Starts Home from the launcher, taps a tab button and returns the intent it starts. */
    static Intent tabIntent(int tabId) {
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        home.findViewById(tabId).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    // Job 20: tab 2 shows the ads of the sellers I follow.
    @Test
    public void tab2ShowsAdsOfFollowedSellers() throws Exception {
        String title = UUID.randomUUID().toString().substring(0, 8) + " lamp";
        newUser("Ann");
        ParseObject ad = newAd(title, 10, "Pets Stuff");
        // A second ad with the same title prefix that nobody follows; the count of 1 below proves
        // that the filtering works.
        newAd(title + " unfollowed", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        // The first ad's followed-by list gets the second user's objectId, and the screen is then
        // opened after that user was created.
        ad.put(Configurations.ADS_FOLLOWED_BY, Collections.singletonList(bob.getObjectId()));
        ad.save();

        FollowingAds screen = Robolectric.buildActivity(FollowingAds.class, tabIntent(R.id.tab2)).setup().get();
        GridView grid = screen.findViewById(R.id.fadsAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(title, ((ParseObject) grid.getAdapter().getItem(0)).getString(Configurations.ADS_TITLE));

        // Unfollowed, a refresh leaves no stale cell to tap.
        waitFor(() -> grid.getChildCount() == 1);
        ad.put(Configurations.ADS_FOLLOWED_BY, new ArrayList<String>());
        ad.save();
        screen.onRefresh();
        waitFor(() -> screen.noResultTxt.getVisibility() == View.VISIBLE);
        // No child view may remain after the refresh, so no old cell can be tapped.
        assertEquals(0, grid.getChildCount());
    }
}
