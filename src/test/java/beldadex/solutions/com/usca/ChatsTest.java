/*
 * Tests of the chats list on tab 4, the Chats screen. newChat saves a chat between two users about
 * an ad. The tests check the list's order and the block check made before Messages opens. They
 * also check the alert for a chat whose other user was deleted, the reload when the screen comes
 * back, and that a reused row shows only the chat it was last given.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class ChatsTest extends AppTestCase {

    /**
     * The chat id is the sender's object id followed by the receiver's; the last message is always
     * "Hello".
     */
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
        // Ann's block list is saved while she is logged in, naming Bob's object id.
        ann.put(Configurations.USER_HAS_BLOCKED, Collections.singletonList(bob.getObjectId()));
        ann.save();
        ParseUser carl = newUser("Carl");
        ParseObject carlAd = newAd("Carl desk", 10, "Pets Stuff");
        // Bob logs in last, so the list shown is Bob's.
        ParseUser.logIn(bob.getUsername(), "secret");
        // Ann is the sender, so the blocking user is the one who wrote last in this chat.
        ParseObject blockedChat = newChat(ann, bob, annAd);
        // Saved after the blocked chat, this one is newer and must be listed first.
        ParseObject newestChat = newChat(bob, carl, carlAd);

        Chats chats = Robolectric.buildActivity(Chats.class, FollowingAdsTest.tabIntent(R.id.tab4)).setup().get();
        ListView list = chats.findViewById(R.id.chatsChatsListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newestChat.getObjectId(), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());
        assertEquals(blockedChat.getObjectId(), ((ParseObject) list.getAdapter().getItem(1)).getObjectId());

        // Row 1 is the chat with Ann; the alert must use her username, and no screen may be
        // started.
        list.performItemClick(null, 1, 1);
        waitFor(() -> alertMessage() != null);
        assertEquals("Opps, " + ann.getUsername() + " has blocked you!", alertMessage());
        assertNull(shadowOf(chats).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(chats).peekNextStartedActivity() != null);
        Intent messages = shadowOf(chats).getNextStartedActivity();
        assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
        // Messages gets the other user's id and the ad's id as extras.
        assertEquals(carl.getObjectId(), messages.getStringExtra("userID"));
        assertEquals(carlAd.getObjectId(), messages.getStringExtra("objectID"));
    }

    // Job 22: a chat whose buyer is gone draws with an alert, a seller with no block list opens, coming
    // back reloads the list, and a reused row shows only its new chat.
    @Test
    public void goneUserUnsetBlockListReloadAndReusedRow() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject lamp = newAd("Ann lamp", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        // Bob writes to Ann about her lamp and then deletes his own account while logged in,
        // leaving the chat pointing at a user who no longer exists.
        newChat(bob, ann, lamp);
        bob.delete();
        ParseUser carl = newUser("Carl");
        // Removing the field leaves Carl with no block list at all, not an empty one.
        carl.remove(Configurations.USER_HAS_BLOCKED);
        carl.save();
        ParseObject desk = newAd("Carl desk", 10, "Pets Stuff");
        ParseUser.logIn(ann.getUsername(), "secret");
        newChat(ann, carl, desk);

        ActivityController<Chats> controller = Robolectric.buildActivity(Chats.class, FollowingAdsTest.tabIntent(R.id.tab4)).setup();
        ListView list = controller.get().findViewById(R.id.chatsChatsListView);
        waitFor(() -> list.getAdapter() != null);
        // The deleted buyer's chat is expected to raise an alert while the list is drawn.
        waitFor(() -> alertMessage() != null);
        // Row 0 is the newer chat, with Carl, and it must open even though Carl has no block list.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);

        controller.pause().stop().restart().resume(); // back on the screen, the rows are dragged as the chats reload
        // A down event followed by a move of 80 px drags the list while the reload is under way.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 90, 0));
        waitFor(() -> list.getAdapter() != null);
        ParseObject first = (ParseObject) list.getAdapter().getItem(0);
        // Fetching the first chat's ad, its seller and both users makes all of that chat's data
        // available before its row is drawn.
        ParseObject ad = first.getParseObject(Configurations.CHATS_AD_POINTER).fetch();
        ad.getParseObject(Configurations.ADS_SELLER_POINTER).fetch();
        first.getParseObject(Configurations.CHATS_SENDER).fetch();
        first.getParseObject(Configurations.CHATS_RECEIVER).fetch();
        ParseObject second = (ParseObject) list.getAdapter().getItem(1); // its ad not yet loaded
        // The second chat is given a new pointer with the same id but no data, so drawing it
        // starts a load that finishes later.
        ParseObject late = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, second.getParseObject(Configurations.CHATS_AD_POINTER).getObjectId());
        second.put(Configurations.CHATS_AD_POINTER, late);
        // A row is made for chat 1 and then reused for chat 0, so chat 1's late load finishes
        // after the row already shows chat 0.
        View row = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, row, list);
        // Once the late ad has loaded, another 500 ms lets any callback from that load run on the
        // main looper.
        waitFor(late::isDataAvailable);
        idleFor(500);
        // The reused row must still show the first chat's ad title and Carl, not the data from
        // chat 1's late load.
        assertEquals("Carl desk", ((TextView) row.findViewById(R.id.cchatAdTitleTxt)).getText().toString());
        assertEquals("Carl", ((TextView) row.findViewById(R.id.cchatFullnameTxt)).getText().toString());
    }
}
