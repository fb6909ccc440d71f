package beldadex.solutions.com.usca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

public class MessagesTest extends AppTestCase {

    final String token = UUID.randomUUID().toString().substring(0, 8);

    /** Opens the ad and taps its chat button; returns the intent that it starts, or null. */
    Intent chatButtonIntent(ParseObject ad) {
        Intent intent = new Intent(app, AdInfo.class).putExtra("objectID", ad.getObjectId());
        AdInfo adInfo = Robolectric.buildActivity(AdInfo.class, intent).setup().get();
        adInfo.findViewById(R.id.adinfoChatButt).performClick();
        waitFor(() -> shadowOf(adInfo).peekNextStartedActivity() != null || alertMessage() != null);
        return shadowOf(adInfo).getNextStartedActivity();
    }

    static void send(Messages messages, String text) {
        ((EditText) messages.findViewById(R.id.messMessageTxt)).setText(text);
        messages.findViewById(R.id.messSendButt).performClick();
    }

    static ParseQuery<ParseObject> thread(ParseUser sender, ParseUser receiver) {
        return ParseQuery.getQuery(Configurations.MESSAGES_CLASS_NAME)
                .whereEqualTo(Configurations.MESSAGES_MESSAGE_ID, sender.getObjectId() + receiver.getObjectId());
    }

    // Job 23: chat about an ad from its chat button: send a text and a photo, the seller gets a push,
    // and the thread refreshes on its 20 s timer with the seller's answer.
    @Test
    public void chatAboutAdSendsTextAndPhotoAndRefreshes() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        Robolectric.buildActivity(Home.class, launcherIntent()).setup(); // links this device to Ann
        ParseUser bob = newUser("Bob");
        Messages messages = Robolectric.buildActivity(Messages.class, chatButtonIntent(ad)).setup().get();
        ListView list = messages.findViewById(R.id.messMessagesListView);
        waitFor(() -> list.getAdapter() != null);

        send(messages, token + " not pushed");
        waitFor(() -> list.getAdapter().getCount() == 1);
        Configurations.allowPush = true; // Settings' switch, on
        send(messages, token + " still for sale?");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, thread(bob, ann).count());
        assertTrue(PushTest.pushLine(token + " still for sale?").contains("\"userID\":\"" + ann.getObjectId() + "\""));
        assertFalse(new String(Files.readAllBytes(PushTest.LOG.toPath())).contains(token + " not pushed"));

        messages.findViewById(R.id.messUploadPicButt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Uri photo = Uri.parse("content://media/external/images/media/" + token);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(messages).receiveResult(shadowOf(messages).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(() -> list.getAdapter().getCount() == 3);
        ParseObject sent = thread(bob, ann).whereEqualTo(Configurations.MESSAGES_MESSAGE, "[Photo]").getFirst();
        assertNotNull(sent.getParseFile(Configurations.MESSAGES_IMAGE));

        ParseObject answer = new ParseObject(Configurations.MESSAGES_CLASS_NAME);
        answer.put(Configurations.MESSAGES_SENDER, ann);
        answer.put(Configurations.MESSAGES_RECEIVER, bob);
        answer.put(Configurations.MESSAGES_AD_POINTER, ad);
        answer.put(Configurations.MESSAGES_MESSAGE_ID, ann.getObjectId() + bob.getObjectId());
        answer.put(Configurations.MESSAGES_MESSAGE, "Yes");
        answer.save();
        waitFor(() -> list.getAdapter().getCount() == 4);
    }

    // Job 24: delete a chat from the Messages options: its messages and chat row are gone and the screen closes.
    @Test
    public void deleteChat() throws Exception {
        ParseUser ann = newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        ParseUser bob = newUser("Bob");
        Messages messages = Robolectric.buildActivity(Messages.class, chatButtonIntent(ad)).setup().get();
        ParseQuery<ParseObject> chat = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME)
                .whereEqualTo(Configurations.CHATS_ID, bob.getObjectId() + ann.getObjectId());
        waitFor(() -> ((ListView) messages.findViewById(R.id.messMessagesListView)).getAdapter() != null);
        send(messages, "Hello");
        waitFor(() -> chat.count() == 1);

        messages.findViewById(R.id.messOptionsButt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(messages::isFinishing);
        assertEquals(0, chat.count());
        assertEquals(0, thread(bob, ann).count());
    }

    // An empty message is refused; a seller who blocked me can't be chatted with.
    @Test
    public void emptyMessageAndBlockedSellerAreRefused() throws Exception {
        ParseUser bob = newUser("Bob");
        newUser("Ann");
        ParseObject ad = newAd(token + " lamp", 10, "Pets Stuff");
        Messages messages = Robolectric.buildActivity(Messages.class, new Intent(app, Messages.class)
                .putExtra("objectID", ad.getObjectId()).putExtra("userID", bob.getObjectId())).setup().get();
        send(messages, "");
        assertEquals("You must write something or send a photo!", alertMessage());

        ParseUser.getCurrentUser().put(Configurations.USER_HAS_BLOCKED, Collections.singletonList(bob.getObjectId()));
        ParseUser.getCurrentUser().save();
        ParseUser.logIn(bob.getUsername(), "secret");
        assertNull(chatButtonIntent(ad));
        assertEquals("Ann has blocked you, you can not chat with this User anymore.", alertMessage());
    }
}
