package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

public class NotificationsScreenTest extends AppTestCase {

    // Job 21: tab 3 lists my notifications; a tap opens the sender's profile, a long press deletes it.
    @Test
    public void tab3ListsNotificationsThatOpenSenderAndDelete() throws Exception {
        String name = "Bob " + UUID.randomUUID().toString().substring(0, 8);
        ParseUser bob = newUser(name);
        ParseUser ann = newUser("Ann");
        ParseObject note = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        note.put(Configurations.NOTIFICATIONS_CURRENT_USER, bob);
        note.put(Configurations.NOTIFICATIONS_OTHER_USER, ann);
        note.put(Configurations.NOTIFICATIONS_TEXT, name + " started to follow you");
        note.save();

        NotificationsScreen screen = Robolectric.buildActivity(NotificationsScreen.class, FollowingAdsTest.tabIntent(R.id.tab3)).setup().get();
        ListView list = screen.findViewById(R.id.notNotificationslistView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        TextView fullname = list.getAdapter().getView(0, null, list).findViewById(R.id.cnotFullnameTxt);
        waitFor(() -> fullname.getText().toString().equals(name));

        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getObjectId(), profile.getStringExtra("userID"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME).whereEqualTo("objectId", note.getObjectId()).count());
    }
}
