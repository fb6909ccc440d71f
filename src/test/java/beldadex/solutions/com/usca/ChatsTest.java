package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class ChatsTest extends AppTestCase {

    static ParseObject newChat(ParseUser sender, ParseUser receiver, ParseObject ad) throws Exception {
        ParseObject chat = new ParseObject(Configurations.CHATS_CLASS_NAME);
        chat.put(Configurations.CHATS_ID, sender.getObjectId() + receiver.getObjectId());
        chat.put(Configurations.CHATS_SENDER, sender);
        chat.put(Configurations.CHATS_RECEIVER, receiver);
        chat.put(Configurations.CHATS_AD_POINTER, ad);
        chat.put(Configurations.CHATS_LAST_MESSAGE, "Hello");
        chat.save();
        return chat;
    }

    // Job 22: tab 4 lists my chats newest first; a chat with a user who blocked me won't open, even when that
    // user wrote last, and another opens Messages.
    @Test
    public void tab4ListsChatsNewestFirstAndBlockedChatWontOpen() throws Exception {
        ParseUser bob = newUser("Bob");
        ParseUser ann = newUser("Ann");
        ParseObject annAd = newAd("Ann lamp", 10, "Pets Stuff");
        ann.put(Configurations.USER_HAS_BLOCKED, Collections.singletonList(bob.getObjectId()));
        ann.save();
        ParseUser carl = newUser("Carl");
        ParseObject carlAd = newAd("Carl desk", 10, "Pets Stuff");
        ParseUser.logIn(bob.getUsername(), "secret");
        ParseObject blockedChat = newChat(ann, bob, annAd);
        ParseObject newestChat = newChat(bob, carl, carlAd);

        Chats chats = Robolectric.buildActivity(Chats.class, FollowingAdsTest.tabIntent(R.id.tab4)).setup().get();
        ListView list = chats.findViewById(R.id.chatsChatsListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newestChat.getObjectId(), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());
        assertEquals(blockedChat.getObjectId(), ((ParseObject) list.getAdapter().getItem(1)).getObjectId());

        list.performItemClick(null, 1, 1);
        waitFor(() -> alertMessage() != null);
        assertEquals("Opps, " + ann.getUsername() + " has blocked you!", alertMessage());
        assertNull(shadowOf(chats).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(chats).peekNextStartedActivity() != null);
        Intent messages = shadowOf(chats).getNextStartedActivity();
        assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
        assertEquals(carl.getObjectId(), messages.getStringExtra("userID"));
        assertEquals(carlAd.getObjectId(), messages.getStringExtra("objectID"));
    }
}
