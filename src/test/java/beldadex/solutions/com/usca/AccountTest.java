/*
 * Robolectric test of the Account screen reached from Home's fifth tab. It creates another user
 * with one ad, then the profile user with a bio, an avatar, a like on that ad, one open ad and one
 * sold ad. It opens Home, clicks the tab and builds Account from the intent Home started. It
 * checks the profile texts, waits for the avatar, then checks the selling, sold and liked grids in
 * turn, each holding exactly one ad.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AccountTest extends AppTestCase {

    /**
     * Reads titles through the adapter, so the grid's items must be ParseObjects. When waitFor
     * calls it repeatedly, it reflects whatever adapter is current at that moment.
     */
    static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((ParseObject) adapter.getItem(i)).getString(Configurations.ADS_TITLE));
        return titles;
    }

    // Job 15: tab 5 shows my name, verified state, bio, avatar, and my selling, sold and liked ads.
    @Test
    public void tabFiveShowsMyProfileAndMyAds() throws Exception {
        // An eight-character random token keeps this run's titles apart from rows left by other
        // runs.
        String tok = UUID.randomUUID().toString().substring(0, 8);
        newUser("Otto Other");
        ParseObject liked = newAd("Liked " + tok, 5, "Fashion");
        ParseUser me = newUser("Mia Mine");
        me.put(Configurations.USER_BIO, "I sell lamps");
        me.put(Configurations.USER_AVATAR, new ParseFile("avatar.jpg", new byte[]{1, 2, 3}));
        me.save();
        // likedBy holds objectIds, so the like is stored as Mia's id on Otto's ad.
        liked.put(Configurations.ADS_LIKED_BY, Collections.singletonList(me.getObjectId()));
        liked.save();
        newAd("Selling " + tok, 10, "Electronics");
        ParseObject sold = newAd("Sold " + tok, 20, "Electronics");
        sold.put(Configurations.ADS_IS_SOLD, true);
        sold.save();

        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        home.findViewById(R.id.tab5).performClick();
        // getNextStartedActivity returns the intent Home launched on the click, so Account runs
        // with the extras Home set.
        Account account = Robolectric.buildActivity(Account.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Mia Mine", ((TextView) account.findViewById(R.id.accFullnameTxt)).getText().toString());
        // Mia has not verified an email, so the label shows the unverified text.
        assertEquals("Not Verified yet", ((TextView) account.findViewById(R.id.accVerifiedtxt)).getText().toString());
        assertEquals("I sell lamps", ((TextView) account.findViewById(R.id.accBioTxt)).getText().toString());
        ImageView avatar = account.findViewById(R.id.accAvatarImg);
        // The avatar arrives in the background, so the test waits for a drawable instead of
        // asserting at once.
        waitFor(() -> avatar.getDrawable() != null);

        GridView grid = account.findViewById(R.id.accAdsGridView);
        waitFor(() -> grid.getAdapter() != null);
        // The liked ad belongs to the other user and the sold one is flagged sold, so the default
        // list holds only the open ad.
        assertEquals(Collections.singletonList("Selling " + tok), titles(grid));
        account.findViewById(R.id.accSoldButt).performClick();
        waitFor(() -> titles(grid).size() == 1);
        assertEquals(Collections.singletonList("Sold " + tok), titles(grid));
        account.findViewById(R.id.accLikedButt).performClick();
        waitFor(() -> titles(grid).size() == 1);
        assertEquals(Collections.singletonList("Liked " + tok), titles(grid));
    }
}
