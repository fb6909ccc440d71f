/*
 * Robolectric tests that drive the Messages chat screen against Parse. Each test creates users and
 * ads through AppTestCase helpers and reaches Messages through AdInfo's chat button or a direct
 * intent. It polls with waitFor because loads, saves and refreshes finish in the background. The
 * helpers build on each other: chatButtonIntent yields the intent, open builds the activity and
 * waits for the ad title, send fills and taps the composer, and thread reads back one direction of
 * stored messages. The tests rely on the last user made by newUser being the current user.
 */
package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

public class MessagesTest extends AppTestCase {

    /**
     * Eight characters of a random UUID. It is prefixed to ad titles and message texts so that
     * queries and the push log match only this run's rows, not rows left by earlier runs.
     */
    final String token = UUID.randomUUID().toString().substring(0, 8);

    /** Opens the ad and taps its chat button; returns the intent that it starts, or null. */
    Intent chatButtonIntent(ParseObject ad) {
        Intent intent = new Intent(app, AdInfo.class).putExtra("objectID", ad.getObjectId());
        AdInfo adInfo = AdInfoTest.loaded(Robolectric.buildActivity(AdInfo.class, intent).setup().get());
        // Remember the dialog already on screen. The wait below can then tell a fresh alert, such
        // as the blocked-seller message, from an old one.
        Dialog shown = ShadowDialog.getLatestDialog();
        adInfo.findViewById(R.id.adinfoChatButt).performClick();
        // Stop waiting on either outcome: a started activity when the chat is allowed, or a new
        // dialog with a message when it is refused. Without the alert branch, the blocked case
        // would wait until waitFor gives up.
        waitFor(() -> shadowOf(adInfo).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != shown && alertMessage() != null);
        // Returns null when nothing was started, which is what the blocked-seller test asserts.
        return shadowOf(adInfo).getNextStartedActivity();
    }

    /** Messages for the intent, once its ad and the other user have loaded in the background. */
    static Messages open(Intent intent) {
        Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
        // A non-empty ad title shows that the background load of the ad and the other user has
        // finished. Acting before that would race it.
        waitFor(() -> messages.adTitleTxt.length() > 0);
        return messages;
    }

    /**
     * An empty text still taps Send, which is how the empty-message refusal is exercised.
     */
    static void send(Messages messages, String text) {
        ((EditText) messages.findViewById(R.id.messMessageTxt)).setText(text);
        messages.findViewById(R.id.messSendButt).performClick();
    }

    static long timers() {
        // java.util.Timer names its threads "Timer-" plus a number. Counting them before and after
        // the screen checks that its refresh timer ends with it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Opens the options, picks the third list item, then confirms with the positive button. The
     * index ties this helper to the order of the options menu.
     */
    static void deleteChat(Messages messages) {
        messages.findViewById(R.id.messOptionsButt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(messages::isFinishing);
    }

    static ParseQuery<ParseObject> thread(ParseUser sender, ParseUser receiver) {
        // Message ids are the sender's objectId followed by the receiver's. For example, ids "abc"
        // and "xyz" give "abcxyz", so thread(bob, ann) counts Bob's messages to Ann and never
        // Ann's replies.
        return ParseQuery.getQuery(Configurations.MESSAGES_CLASS_NAME)
                .whereEqualTo(Configurations.MESSAGES_MESSAGE_ID, sender.getObjectId() + receiver.getObjectId());
    }

    // Job 23: chat about an ad from its chat button: send a text and a photo, the seller gets a push,
    // and the thread refreshes on its 20 s timer with the seller's answer; a cell reused from the photo shows
    // its text, and no timer outlives the screen.
    @Test
    public void chatAboutAdSendsTextAndPhotoAndRefreshes() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        ann.remove(Configurations.USER_HAS_BLOCKED); // a seller who never had a block list
        ann.save();
        PushTest.linkDevice(); // links this device to Ann
        ParseUser bob = newUser("Bob");
        // Timer threads alive before the screen opens; the last line waits for the count to drop
        // back to this.
        long timers = timers();
        // Bob is current here, so Bob is the buyer chatting with Ann about her lamp.
        ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, chatButtonIntent(ad)).setup();
        Messages messages = controller.get();
        ListView list = messages.findViewById(R.id.messMessagesListView);
        waitFor(() -> list.getAdapter() != null);

        // Sent while allowPush is still off, so the check on the push log below can prove that
        // this text was never pushed.
        send(messages, token + " not pushed");
        waitFor(() -> list.getAdapter().getCount() == 1);
        Configurations.allowPush = true; // Settings' switch, on
        send(messages, token + " still for sale?");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Both texts are stored whatever the push setting was.
        assertEquals(2, thread(bob, ann).count());
        // pushLine polls the push log for the line with this text. The userID in that line shows
        // the push was addressed to Ann.
        assertTrue(PushTest.pushLine(token + " still for sale?").contains("\"userID\":\"" + ann.getObjectId() + "\""));
        assertFalse(new String(Files.readAllBytes(PushTest.LOG.toPath())).contains(token + " not pushed"));

        // Item 1 of the picker leads to an activity answered with a content URI, the gallery
        // route; the unreadable-photo test uses item 0.
        messages.findViewById(R.id.messUploadPicButt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Uri photo = Uri.parse("content://media/external/images/media/" + token);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow content resolver serves the PNG bytes for this URI, so the screen can read
        // the picked photo.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(messages).receiveResult(shadowOf(messages).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A photo message is stored with the text "[Photo]" and its image in a file field.
        ParseObject sent = thread(bob, ann).whereEqualTo(Configurations.MESSAGES_MESSAGE, "[Photo]").getFirst();
        assertNotNull(sent.getParseFile(Configurations.MESSAGES_IMAGE));
        View cell = list.getAdapter().getView(2, null, list);
        // The image of a photo row shows only once its file has loaded in the background.
        waitFor(() -> cell.findViewById(R.id.sImage).getVisibility() == View.VISIBLE);
        // Rebinding that same view to row 0, a text message, must hide the image and show the
        // text, even if a late image load arrives.
        list.getAdapter().getView(0, cell, list);
        waitFor(() -> cell.findViewById(R.id.sImage).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.sMessTxt).getVisibility());

        // Ann's answer is saved straight to Parse with id ann+bob, not through the screen. So the
        // fourth row at the wait below can only come from the screen's own periodic refresh.
        ParseObject answer = new ParseObject(Configurations.MESSAGES_CLASS_NAME);
        answer.put(Configurations.MESSAGES_SENDER, ann);
        answer.put(Configurations.MESSAGES_RECEIVER, bob);
        answer.put(Configurations.MESSAGES_AD_POINTER, ad);
        answer.put(Configurations.MESSAGES_MESSAGE_ID, ann.getObjectId() + bob.getObjectId());
        answer.put(Configurations.MESSAGES_MESSAGE, "Yes");
        answer.save();
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Destroying the activity must end its timer; the wait passes once the Timer thread count
        // is back to the earlier snapshot.
        controller.destroy();
        waitFor(() -> timers() <= timers);
    }

    // Job 24: delete a chat from the Messages options: its messages and chat row are gone and the screen closes;
    // the pair's chat about another ad stays, and a chat with no message yet closes too.
    @Test
    public void deleteChat() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        ParseObject desk = newAd(token + " desk", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        bob.remove(Configurations.USER_HAS_BLOCKED); // never blocked anyone
        bob.save();
        // First round: the lamp chat is deleted before any message is sent, and the screen must
        // still close.
        deleteChat(open(chatButtonIntent(ad)));
        // A chat between the same pair about a different ad, which deletion must leave alone.
        ParseObject deskChat = ChatsTest.newChat(bob, ann, desk);
        Messages messages = open(chatButtonIntent(ad));
        // Chat ids are the buyer's objectId followed by the seller's, identical for both ads, so
        // this query matches the desk chat and the lamp chat together.
        ParseQuery<ParseObject> chat = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME)
                .whereEqualTo(Configurations.CHATS_ID, bob.getObjectId() + ann.getObjectId());
        waitFor(() -> ((ListView) messages.findViewById(R.id.messMessagesListView)).getAdapter() != null);
        send(messages, "Hello");
        // Sending the first message creates the lamp chat row, bringing the count to 2.
        waitFor(() -> chat.count() == 2);

        deleteChat(messages);
        assertEquals(1, chat.count());
        assertEquals(deskChat.getObjectId(), chat.getFirst().getObjectId());
        // The lamp messages from Bob to Ann are gone as well.
        assertEquals(0, thread(bob, ann).count());
    }

    // A camera photo that can't be read shows an alert and sends nothing.
    @Test
    public void unreadableCameraPhotoIsNotSent() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        Messages messages = open(chatButtonIntent(ad));
        messages.findViewById(R.id.messUploadPicButt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The camera result carries no data, and no file was written, so there is no photo to
        // read.
        shadowOf(messages).receiveResult(shadowOf(messages).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("This photo can not be read, please try another one.", alertMessage());
        waitFor(() -> true);
        assertEquals(0, thread(bob, ann).count());
    }

    // An empty message is refused; a seller who blocked me can't be chatted with.
    @Test
    public void emptyMessageAndBlockedSellerAreRefused() throws Exception {
        ParseUser bob = newUser("Bob");
        newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        // A direct intent with the ad and another user's id, without going through AdInfo.
        Messages messages = open(new Intent(app, Messages.class)
                .putExtra("objectID", ad.getObjectId()).putExtra("userID", bob.getObjectId()));
        send(messages, "");
        assertEquals("You must write something or send a photo!", alertMessage());

        // Ann, still current, puts Bob on her block list.
        ParseUser.getCurrentUser().put(Configurations.USER_HAS_BLOCKED, Collections.singletonList(bob.getObjectId()));
        ParseUser.getCurrentUser().save();
        ParseUser.logIn(bob.getUsername(), "secret");
        // Once logged in as Bob, the chat button starts nothing and shows the block alert instead.
        assertNull(chatButtonIntent(ad));
        assertEquals("Ann has blocked you, you can not chat with this User anymore.", alertMessage());
    }
}
