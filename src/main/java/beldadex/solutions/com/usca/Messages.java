/*
 * Runs a chat between the signed-in user and one other user about a single ad, stored through the
 * Parse SDK. onCreate reads the ad and user ids from the Intent and fetches the ad, then the user.
 * Only after both succeed does it fill the header, load the thread, start a 20-second refresh
 * timer and attach the chat listeners. queryMessages reloads messagesArray and rebuilds the list,
 * and sendMessage saves a text or a photo picked through onActivityResult. After a save,
 * sendMessage updates the Chats row in saveLastMessageInChats and can call a push cloud function.
 * The callbacks share messagesArray, lastMessageStr, imageToSend and the two timers, and onDestroy
 * cancels both timers.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class Messages extends AppCompatActivity {

    /**
     * Holds the activity so the anonymous listeners and Parse callbacks below can pass it as a
     * Context, where a plain this would mean the inner object.
     */
    Context ctx = this;
    CircleImageView avatarImg;
    ImageView adImage;

    Button optionsButt;

    Button backButt;
    TextView adTitleTxt, fullnameTxt;
    ListView messagesListView;

    /**
     * The other participant. It is set only inside the ad fetch callback, so every method that
     * reads it (queryMessages, sendMessage, saveLastMessageInChats) must run after both fetches
     * succeeded.
     */
    ParseUser userObj;
    ParseObject adObj;

    /**
     * messagesArray is replaced on each queryMessages and appended to by sendMessage, and the list
     * adapter reads this field directly. chatsArray keeps the result of the latest Chats query.
     */
    List<ParseObject> messagesArray, chatsArray;

    Button sendPhotoButt, sendMessageButt;
    EditText messageTxt;

    /**
     * Text of the message just sent, or "[Photo]" for an image. sendMessage sets it before saving,
     * and saveLastMessageInChats and the push text read it later from their callbacks.
     */
    String lastMessageStr = null;

    /**
     * refreshTimer starts as a live Timer so that the first startRefreshTimer has something to
     * cancel. It becomes null only in onDestroy. scrollTimer stays null until a load returns at
     * least one message.
     */
    Timer refreshTimer = new Timer(), scrollTimer;

    ImageView imgPreview;

    /**
     * Set by onActivityResult and read by sendMessage to attach a photo. It is cleared after a
     * successful save and in onDestroy, and stays set if the save fails.
     */
    Bitmap imageToSend = null;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to pick
     * the decoding branch.
     */
    int CAMERA = 0, GALLERY = 1;

    Uri imageURI;

    /**
     * Where openCamera asks the camera to write the photo. The camera branch of onActivityResult
     * reads this file instead of the returned Intent.
     */
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        // Locks the screen to portrait, so rotation does not recreate the activity and restart the
        // fetches and timers.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Objects.requireNonNull(getSupportActionBar()).hide();

        adTitleTxt = findViewById(R.id.messAdTitleTxt);
        adTitleTxt.setTypeface(Configurations.osRegular);

        adImage = findViewById(R.id.messAdImage);
        adImage.setClipToOutline(true);

        avatarImg = findViewById(R.id.messAvatarImg);

        backButt = findViewById(R.id.messBackButt);

        fullnameTxt = findViewById(R.id.messFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osSemibold);

        optionsButt = findViewById(R.id.messOptionsButt);

        messagesListView = findViewById(R.id.messMessagesListView);

        sendPhotoButt = findViewById(R.id.messUploadPicButt);
        messageTxt = findViewById(R.id.messMessageTxt);
        messageTxt.setTypeface(Configurations.osRegular);
        imgPreview = findViewById(R.id.messImgPreview);
        sendMessageButt = findViewById(R.id.messSendButt);

        // The full-screen preview starts moved out of view. Only a tap on a photo cell brings it
        // back.
        hideImagePreview();

        // RECEIVE DATA VIA INTENT
        Bundle recData = getIntent().getExtras();
        // The Intent must carry the extras "objectID" (the ad) and "userID" (the other user).
        // Without extras, recData is null and reading it throws.
        String adId = recData.getString("objectID");
        String userId = recData.getString("userID");

        // Builds a reference that holds only the id. fetchIfNeededInBackground then loads its
        // fields before the title and image are read.
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, adId);
        // The ad, then the other user, load in the background. If either fetch fails, only the
        // preview and back-button listeners below are attached.
        adObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
            if (e == null) {

            userObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, userId);
            // The user fetch is nested in the ad callback, so the code below runs only when both
            // objects are loaded.
            userObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                if (e == null) {

                // SHOW DATA
                adTitleTxt.setText(adObj.getString(Configurations.ADS_TITLE));
                Configurations.getParseImage(adImage, adObj, Configurations.ADS_IMAGE1);

                fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
                Configurations.getParseImage(avatarImg, userObj, Configurations.USER_AVATAR);

                // The first load happens here. The refresh timer started next fires for the first
                // time 20 s later.
                queryMessages(); // GET ALL MESSAGES BETWEEN USER AND SELLER

                startRefreshTimer();

                messageTxt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Any edit shows the send button, even one that leaves the field empty.
                        // The click handler below rejects an empty text, and dismissKeyboard hides
                        // the button again.
                        sendMessageButt.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                avatarImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the profile of the other user and passes its id under the "userID"
                        // key.
                        Intent i = new Intent(ctx, UserProfile.class);
                        Bundle data = new Bundle();
                        data.putString("userID", userObj.getObjectId());
                        i.putExtras(data);
                        startActivity(i);
                    }
                });

                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the ad details and passes the ad id under the "objectID" key, the
                        // same key this screen reads.
                        Intent i = new Intent(ctx, AdInfo.class);
                        Bundle data = new Bundle();
                        data.putString("objectID", adObj.getObjectId());
                        i.putExtras(data);
                        startActivity(i);
                    }
                });

                // BLOCK USER OPTION
                optionsButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        // The list holds blocked users' object ids. Whether this user's id is in
                        // it decides the label and what option 1 does.
                        // A user who never blocked anyone has no list yet.
                        final List blockList = currentUser.getList(Configurations.USER_HAS_BLOCKED) != null ? currentUser.getList(Configurations.USER_HAS_BLOCKED) : new ArrayList(); // ARRAY OF BLOCKED USERS
                        // The label also serves as state: case 1 below compares it to decide
                        // whether to add or remove the id.
                        String blockTitle = "";
                        if (blockList.contains(userObj.getObjectId())) {

                            blockTitle = "Unlock User";
                        } else {
                            blockTitle = "Block User";
                        }

                        final String finalBlockTitle = blockTitle;
                        final AlertDialog.Builder optionsADB = new AlertDialog.Builder(ctx);
                        optionsADB.setTitle("Select option")
                                .setIcon(R.drawable.logo)
                                .setItems(new CharSequence[]
                                                {"Report User", finalBlockTitle, "Delete Chat"},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case 0:
                                                        // REPORT THIS USER
                                                        Configurations.showHUD(ctx);
                                                        // Parameters for the "reportUser" cloud function:
                                                        // the reported user's id and a fixed reason text.
                                                        HashMap<String, Object> paramsReport = new HashMap<>();
                                                        paramsReport.put("userId", userObj.getObjectId());
                                                        paramsReport.put("reportMessage", "Inappropriate user");
                                                        ParseCloud.callFunctionInBackground("reportUser", paramsReport, new FunctionCallback<Object>() {
                                                            @Override
                                                            public void done(Object object, ParseException e) {

                                                                if (e == null) {

                                                                    Configurations.hideHUD();
                                                                    Configurations.simpleAlert("Thank you for reporting this User, we will take steps to do so within 24 hours.", ctx);

                                                                    // REPORT AND ALSO REPORT ALL PRODUCTS ADDED BY THIS USER
                                                                    ParseQuery allAdsQuery = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
                                                                    allAdsQuery.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
                                                                    allAdsQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                        @Override
                                                                        public void done(List<ParseObject> objects, ParseException e) {

                                                                            if (e == null) {

                                                                                for (int i = 0; i < objects.size(); i++) {

                                                                                    ParseObject adBO = objects.get(i);
                                                                                    // Each ad is saved on its own, without a callback,
                                                                                    // so the loop does not wait for any save to finish.
                                                                                    adBO.put(Configurations.ADS_IS_REPORTED, true);
                                                                                    adBO.saveInBackground();
                                                                                }
                                                                            } else {

                                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                                            }
                                                                        }
                                                                    });
                                                                } else {

                                                                    Configurations.hideHUD();
                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                }
                                                            }
                                                        }); // END REPORT USER

                                                        // DONE REPORTING USER...
                                                        break;

                                                    case 1:
                                                        // BLOCK USER

                                                        if (finalBlockTitle.matches("Block User")) {

                                                            // Adds the id to the loaded list and writes the
                                                            // whole list back to the user field. The field is
                                                            // only stored on the server once saveInBackground
                                                            // succeeds.
                                                            blockList.add(userObj.getObjectId());
                                                            currentUser.put(Configurations.USER_HAS_BLOCKED, blockList);

                                                            currentUser.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {

                                                                    if (e == null) {

                                                                        Configurations.simpleAlert("You have blocked " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                                    } else {

                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                    }
                                                                }
                                                            });
                                                        } else {

                                                            // Removes the id, so the next opening of the menu
                                                            // shows "Block User" again.
                                                            blockList.remove(userObj.getObjectId());
                                                            currentUser.put(Configurations.USER_HAS_BLOCKED, blockList);

                                                            currentUser.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {

                                                                    if (e == null) {

                                                                        Configurations.simpleAlert("You have unlocked " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                                    } else {

                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        break;

                                                    case 2:

                                                        // DELETE CHAT
                                                        final AlertDialog.Builder areYouSureADB = new AlertDialog.Builder(ctx);
                                                        areYouSureADB.setMessage("Are you sure you want to delete this chat? " + userObj.getString(Configurations.USER_FULLNAME) + " will not be able to see these messages.")
                                                                .setTitle(R.string.app_name)
                                                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                        // Deletes every message from the latest load. Each
                                                                        // delete runs in the background with no callback,
                                                                        // and the chat lookup below starts without waiting
                                                                        // for them.
                                                                        for (int i = 0; i < messagesArray.size(); i++) {

                                                                            ParseObject messObj = messagesArray.get(i);
                                                                            messObj.deleteInBackground(); // DELETE ALL MESSAGES FOR THIS CHAT
                                                                        }

                                                                        // DELETE CHAT OBJECT
                                                                        String uuID = currentUser.getObjectId();
                                                                        // A chat row's id is one user's id followed by the
                                                                        // other's, in whichever order it was last saved.
                                                                        // Both orders are queried. For example, with ids "A"
                                                                        // and "B" the query looks for "AB" and "BA".
                                                                        String[] chatIDArray = {uuID + userObj.getObjectId(), userObj.getObjectId() + uuID};

                                                                        ParseQuery chatsQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
                                                                        chatsQuery.whereContainedIn(Configurations.CHATS_ID, Arrays.asList(chatIDArray));
                                                                        chatsQuery.whereEqualTo(Configurations.CHATS_AD_POINTER, adObj);
                                                                        chatsQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                            @Override
                                                                            public void done(List<ParseObject> objects, ParseException e) {

                                                                                if (e == null) {

                                                                                    chatsArray = objects;
                                                                                    // No message was sent yet, so there is no chat row.
                                                                                    if (chatsArray.size() == 0) {
                                                                                        finish();
                                                                                        return;
                                                                                    }
                                                                                    // Only the first matching row is deleted. The screen
                                                                                    // closes only when that delete succeeds.
                                                                                    ParseObject chatObj = chatsArray.get(0);
                                                                                    chatObj.deleteInBackground(new DeleteCallback() {
                                                                                        @Override
                                                                                        public void done(ParseException e) {

                                                                                            if (e == null) {

                                                                                                Log.i(Configurations.TAG, "CHAT OBJ DELETED!");
                                                                                                finish();
                                                                                            } else {

                                                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                } else {

                                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                }
                                                                            }
                                                                        });
                                                                    }


                                                                })
                                                                .setNegativeButton("Cancel", null)
                                                                .setCancelable(false)
                                                                .setIcon(R.drawable.logo);

                                                        AlertDialog areYouSureAD = areYouSureADB.create();
                                                        areYouSureAD.show();
                                                        break; // END DELETE CHAT
                                                }


                                            }
                                        }).setNegativeButton("Cancel", null);

                        AlertDialog optionsAD = optionsADB.create();
                        optionsAD.show();

                    }
                });

                sendPhotoButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // LET USER DECIDE WHAT TO DO
                        final AlertDialog.Builder photoSourceADB = new AlertDialog.Builder(ctx);
                        photoSourceADB.setTitle("SELECT SOURCE")
                                .setIcon(R.drawable.logo)
                                .setItems(new CharSequence[]
                                                {"Take Photo", "Choose from gallery"},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case 0:
                                                        // TAKE PHOTO
                                                        openCamera();
                                                        break;

                                                    case 1:
                                                        // CHOOSE FROM GALLERY
                                                        openGallery();
                                                        break;
                                                }
                                            }
                                        }).setNegativeButton("Cancel", null);

                        AlertDialog photoSourceAD = photoSourceADB.create();
                        photoSourceAD.show();
                    }
                });

                sendMessageButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String message = messageTxt.getText().toString();
                        // An empty field shows an alert instead of sending. Photos do not pass
                        // through here, because onActivityResult calls sendMessage directly.
                        if (message.matches("")) {

                            Configurations.simpleAlert("You must write something or send a photo!", ctx);
                        } else {

                            sendMessage(); // SAVE IN BACKGROUND
                        }
                    }
                });

            } else {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
                }
            });
        } else {
            e.printStackTrace();
            Configurations.simpleAlert(e.getMessage(), ctx);
        }
            }
        });

        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideImagePreview();
            }
        });

        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    } // END ONCREATE

    /**
     * Loads every message for this ad between the two users, oldest first, into messagesArray. It
     * then rebuilds the list and restarts the auto-scroll timer. The first call comes from
     * onCreate and later ones from the refresh timer.
     */
    void queryMessages() {

        // QUERY ALL MESSAGES BETWEEN BOTH USERS - ORDER BY CREATED AT (ASC)
        ParseUser currentUser = ParseUser.getCurrentUser();

        String messID1 = currentUser.getObjectId();
        String messID2 = userObj.getObjectId();

        // A message id is the sender's id followed by the receiver's. With current id "A" and
        // other id "B", own messages carry "AB" and the other user's carry "BA", so the query
        // matches both.
        String firstMessage = messID1 + messID2;
        String secondMessage = messID2 + messID1;

        ParseQuery messagesQuery = ParseQuery.getQuery(Configurations.MESSAGES_CLASS_NAME);
        String[] messageArray = {firstMessage, secondMessage};
        messagesQuery.whereContainedIn(Configurations.MESSAGES_MESSAGE_ID, Arrays.asList(messageArray));
        messagesQuery.whereEqualTo(Configurations.MESSAGES_AD_POINTER, adObj);
        messagesQuery.orderByAscending(Configurations.MESSAGES_CREATED_AT); // DATA WILL BE RETURNED WITH THE MOST RECENT AT THE BOTTOM
        messagesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    // Replaces the list reference. A message added locally since the last load is
                    // now covered by the server result.
                    messagesArray = objects;

                    showDataInListView();

                    // An empty thread, or a screen already gone, skips the scroll timer.
                    if (messagesArray.size() != 0 && !isDestroyed()) {

                        // The first scroll runs 1.5 s after the load, then every 1.5 s, always on
                        // the UI thread. The timer of the previous load is cancelled first.
                        if (scrollTimer != null) scrollTimer.cancel();
                        scrollTimer = new Timer();
                        scrollTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollListViewToBottom();
                                    }
                                });
                            }
                        }, 1500, 1500);
                    }

                } else {

                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void showDataInListView() {

        // The adapter keeps no copy of the data. Count, items and rows all come from the
        // activity's messagesArray, so appending to that field adds rows.
        class ListAdapter extends BaseAdapter {
            private Context context;

            /**
             * The list argument is not stored. Only the context is kept, and it is used to get the
             * inflater.
             */
            public ListAdapter(Context context, List<ParseObject> messagesOBJ) {

                this.context = context;
            }

            @Override
            public int getCount() {
                return messagesArray.size();
            }

            @Override
            public Object getItem(int position) {
                return messagesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as the item id, so ids change when rows are inserted
                // earlier in the list.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Cells are recycled. Each branch below sets the visibility of both cells, of the
                // text and of the image explicitly, so no state from an earlier row survives.
                if (convertView == null) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // One layout holds both a sender and a receiver bubble. The callback below
                    // shows one and hides the other.
                    convertView = inflater.inflate(R.layout.cell_message, null);
                }

                final View finalCell = convertView;

                final RelativeLayout senderCell = convertView.findViewById(R.id.senderCell);
                final RelativeLayout receiverCell = convertView.findViewById(R.id.receiverCell);

                final ParseObject mObj = messagesArray.get(position); // GET THE OBJECT REFERENCE
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // The tag records which message this view currently shows, so the late fetch
                // callback can check whether the view still belongs to it.
                finalCell.setTag(mObj);

                ParseObject objSender = mObj.getParseObject(Configurations.MESSAGES_SENDER);
                // The sender pointer may not be loaded yet. The cell is filled in this callback,
                // after getView has already returned the view, unless the cell was reused for
                // another message meanwhile.
                objSender.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {

                        if (e != null) {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                            return;
                        }
                        // If the view was recycled for another row before the fetch finished, this
                        // stale result is dropped.
                        if (finalCell.getTag() != mObj) return;

                        // Messages sent by the signed-in user use the sender bubble and all others
                        // use the receiver bubble.
                        if (object.getObjectId().matches(currentUser.getObjectId())) {

                            // DISPLAY SENDER MESSAGE
                            senderCell.setVisibility(View.VISIBLE);
                            receiverCell.setVisibility(View.INVISIBLE);

                            TextView sMessageTxt = finalCell.findViewById(R.id.sMessTxt);
                            sMessageTxt.setTypeface(Configurations.osRegular);
                            sMessageTxt.setText(mObj.getString(Configurations.MESSAGES_MESSAGE));

                            TextView sDateTxt = finalCell.findViewById(R.id.sDateTxt);
                            sDateTxt.setTypeface(Configurations.osRegular);
                            sDateTxt.setText(Configurations.timeAgoSinceDate(mObj.getCreatedAt()));

                            ImageView sImage = finalCell.findViewById(R.id.sImage);
                            // An attached image replaces the text. The text view becomes INVISIBLE
                            // rather than GONE, so it keeps its space in the layout.
                            if (mObj.get(Configurations.MESSAGES_IMAGE) != null) {

                                sImage.setClipToOutline(true);
                                sImage.setVisibility(View.VISIBLE);
                                sMessageTxt.setVisibility(View.INVISIBLE);

                                Configurations.getParseImage(sImage, mObj, Configurations.MESSAGES_IMAGE); // LOAD PHOTO

                                // Tapping the thumbnail brings the full-screen preview into view
                                // and loads the same image into it. Tapping the preview hides it
                                // again.
                                sImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        showImagePreview();
                                        Configurations.getParseImage(imgPreview, mObj, Configurations.MESSAGES_IMAGE); // DISPLAY FULL-SCREEN

                                        Toast.makeText(ctx, "Touch to close", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {

                                // Text-only messages remove the image view entirely and show the
                                // text.
                                sImage.setVisibility(View.GONE);
                                sMessageTxt.setVisibility(View.VISIBLE);
                            }

                        } else {

                            // DISPLAY RECEIVER MESSAGE
                            senderCell.setVisibility(View.INVISIBLE);
                            receiverCell.setVisibility(View.VISIBLE);

                            TextView rMessageTxt = finalCell.findViewById(R.id.rMessTxt);
                            rMessageTxt.setTypeface(Configurations.osRegular);
                            rMessageTxt.setText(mObj.getString(Configurations.MESSAGES_MESSAGE));

                            TextView rDateTxt = finalCell.findViewById(R.id.rDateTxt);
                            rDateTxt.setTypeface(Configurations.osRegular);
                            rDateTxt.setText(Configurations.timeAgoSinceDate(mObj.getCreatedAt()));

                            ImageView rImage = finalCell.findViewById(R.id.rImage);
                            if (mObj.get(Configurations.MESSAGES_IMAGE) != null) {

                                // Same handling as the sender branch, applied to the receiver
                                // bubble views.
                                rImage.setClipToOutline(true);
                                rImage.setVisibility(View.VISIBLE);
                                rMessageTxt.setVisibility(View.INVISIBLE);

                                Configurations.getParseImage(rImage, mObj, Configurations.MESSAGES_IMAGE); // LOAD PHOTO

                                rImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        showImagePreview();
                                        Configurations.getParseImage(imgPreview, mObj, Configurations.MESSAGES_IMAGE); // DISPLAY FULL-SCREEN

                                        Toast.makeText(ctx, "Touch photo to close", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {

                                rImage.setVisibility(View.GONE);
                                rMessageTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                return finalCell;
            }
        }

        // Each load creates a new adapter, so the list is rebuilt from messagesArray every time.
        ListAdapter listAdapter = new ListAdapter(ctx, messagesArray);
        messagesListView.setAdapter(listAdapter);
    }


    /**
     * Stacks rows from the bottom and keeps it scrolled to the newest row. The scroll timer calls
     * this every 1.5 s and sets the same two properties again each time.
     */
    void scrollListViewToBottom() {

        messagesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesListView.setStackFromBottom(true);
    }

    void startRefreshTimer() {

        // Each start (on open and after a send) replaces the timer of the last one, so one refresh
        // runs at a time. After onDestroy there is no timer and none starts.
        if (refreshTimer == null) return;
        refreshTimer.cancel();
        refreshTimer = new Timer();
        // The first refresh runs 20 s after the start and then every 20 s. Each tick hops to the
        // UI thread, because queryMessages touches views and fields that UI code also uses.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        queryMessages();
                        Log.i(Configurations.TAG, "REFRESH MESSAGES!");
                    }
                });
            }
        }, 20000, 20000);
    }

    /**
     * Builds one message for this ad from the current user to the other user and saves it. If a
     * photo is pending, the photo is attached and the text becomes "[Photo]". A successful save
     * updates the Chats row, appends the message locally, restarts the refresh timer and can send
     * a push.
     */
    void sendMessage() {

        // CREATE MESSAGE OBJECT
        final ParseObject mObj = new ParseObject(Configurations.MESSAGES_CLASS_NAME);
        final ParseUser currentUser = ParseUser.getCurrentUser();

        mObj.put(Configurations.MESSAGES_SENDER, currentUser);
        mObj.put(Configurations.MESSAGES_RECEIVER, userObj);
        mObj.put(Configurations.MESSAGES_AD_POINTER, adObj);
        // Always in sender-then-receiver order. For example, "A" writing to "B" gives "AB", which
        // matches the pair that queryMessages looks for.
        String mID = currentUser.getObjectId() + userObj.getObjectId();
        mObj.put(Configurations.MESSAGES_MESSAGE_ID, mID);
        mObj.put(Configurations.MESSAGES_MESSAGE, messageTxt.getText().toString());

        // Recorded before the save because the callbacks below read it after dismissKeyboard has
        // cleared the field.
        lastMessageStr = messageTxt.getText().toString();

        // CHECK IF ATTACHED PHOTO
        if (imageToSend != null) {

            Configurations.showHUD(ctx);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The pending photo is encoded as JPEG at quality 100 and uploaded as a file named
            // "image.jpg" together with the message.
            imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageData = baos.toByteArray();
            ParseFile parseFile = new ParseFile("image.jpg", imageData);

            mObj.put(Configurations.MESSAGES_IMAGE, parseFile);
            // Overwrites any typed text, so a photo message never carries a caption.
            mObj.put(Configurations.MESSAGES_MESSAGE, "[Photo]");

            lastMessageStr = "[Photo]";
        }

        mObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e == null) {

                    // hideHUD also runs for text messages, where no HUD was shown. dismissKeyboard
                    // clears the field before the push text is built, and that is why
                    // lastMessageStr is used there.
                    Configurations.hideHUD();
                    dismissKeyboard();
                    saveLastMessageInChats(); // SAVE PARAMETERS IN CHATS CLASS
                    // Appended locally so the new message appears without waiting for the next
                    // load. invalidateViews redraws the rows from messagesArray.
                    messagesArray.add(mObj);
                    messagesListView.invalidateViews();
                    messagesListView.refreshDrawableState();
                    scrollListViewToBottom();

                    imageToSend = null;
                    // Restarting the timer puts off the next automatic refresh until 20 s after
                    // this send.
                    startRefreshTimer();

                    // SEND PUSH NOTIFICATION
                    final String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) + " | '" + adObj.getString(Configurations.ADS_TITLE) + "':\n" + lastMessageStr + "'";

                    // The push call happens only when Configurations.allowPush is set. A failed
                    // save or a disabled push skips it.
                    if (Configurations.allowPush) {
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    // Calls the "pushAndroid" cloud function with the receiver's object id under
                    // "someKey" and the text under "data".
                    params.put("someKey", userObj.getObjectId());
                    params.put("data", pushMessage);

                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
                        public void done(Object success, ParseException e) {

                            if (e == null) {

                                Log.i("log-", "PUSH SENT TO: " + userObj.getString(Configurations.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                            }
                            else {

                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                    }

                } else {

                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Finds the chat row for this ad and pair in either id order, or starts a new row if none
     * exists. It then stores the latest message, sender, receiver and id on that row. sendMessage
     * calls it after a successful message save.
     */
    void saveLastMessageInChats() {

        // SAVE LAST MESSAGE IN CHATS CLASS
        final ParseUser currentUser = ParseUser.getCurrentUser();

        String firstID = currentUser.getObjectId() + userObj.getObjectId();
        String secondID = userObj.getObjectId() + currentUser.getObjectId();

        ParseQuery chatsQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        String[] chatIDArray = {firstID, secondID};
        chatsQuery.whereContainedIn(Configurations.CHATS_ID, Arrays.asList(chatIDArray));
        chatsQuery.whereEqualTo(Configurations.CHATS_AD_POINTER, adObj);
        chatsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    chatsArray = objects;
                    ParseObject chatObj = new ParseObject(Configurations.CHATS_CLASS_NAME);
                    // With no existing row, the new object created above is saved and becomes the
                    // first chat row. Otherwise the first match is updated.
                    if (chatsArray.size() != 0) {

                        chatObj = chatsArray.get(0);
                    }
                    chatObj.put(Configurations.CHATS_LAST_MESSAGE, lastMessageStr);
                    chatObj.put(Configurations.CHATS_SENDER, currentUser);
                    chatObj.put(Configurations.CHATS_RECEIVER, userObj);
                    // The id is rewritten in the current sender's order on each save. For example,
                    // a row saved as "AB" becomes "BA" when B replies, and that is why the lookups
                    // query both orders.
                    chatObj.put(Configurations.CHATS_ID, currentUser.getObjectId() + userObj.getObjectId());
                    chatObj.put(Configurations.CHATS_AD_POINTER, adObj);
                    chatObj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                Log.i("log-", "LAST MESS SAVED: " + lastMessageStr);
                            } else {

                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                } else {

                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // IMAGE SOURCE CAMERA
    public void openCamera() {

        // Asks a camera app to write its photo to a file this app shares through FileProvider, and
        // not to return a thumbnail.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // The same path in the external storage root is used on every call, so each new photo
        // replaces the previous one.
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // The authority must be the package name plus ".provider", matching the provider declared
        // for this app.
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(cameraIntent, CAMERA);
    }
    // IMAGE SOURCE GALLERY
    public void openGallery() {

        // Lets the user pick any image through a chooser. The result arrives in onActivityResult
        // with the GALLERY code and a content Uri.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select image"), GALLERY);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker returns another code and nothing happens. The pending photo
        // and the message field stay untouched.
        if (resultCode == RESULT_OK) {

            Bitmap bitmap = null;

            // IMAGE SOURCE CAMERA
            if (requestCode == CAMERA) {

                try {

                    // FIX IMAGE ORIENTATION FROM CAMERA
                    ExifInterface ei = new ExifInterface(file.getPath());
                    // Reads the EXIF orientation tag, treating a missing tag as normal. It maps
                    // ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270 degrees, and any
                    // other value to 0.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                    Log.i("log-", "ORIENTATION: " + String.valueOf(orientation));
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    Bitmap rotatedBitmap;
                    // The stream is closed by try-with-resources as soon as the full-size image is
                    // decoded.
                    try (FileInputStream in = new FileInputStream(file)) {
                        rotatedBitmap = BitmapFactory.decodeStream(in, null, null);
                    }
                    if (rotatedBitmap == null) throw new IOException("The photo can not be decoded");
                    // Copies the bitmap through the rotation matrix. With an angle of 0 the copy
                    // keeps the original orientation.
                    bitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);

                } catch (IOException | OutOfMemoryError e) {

                    Log.i("log-", e.getMessage());

                }

            } else if (requestCode == GALLERY) {

                try {

                    // Loads the picked image from its content Uri. A read failure is only printed
                    // and leaves bitmap null.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());

                } catch (IOException e) {

                    e.printStackTrace();

                }


            }

            // A photo that could not be read or decoded is not sent.
            if (bitmap == null) {
                Configurations.simpleAlert("This photo can not be read, please try another one.", ctx);
                return;
            }

            // The photo is passed through Configurations.scaleBitmapToMaxSize with 600 before it
            // becomes the pending image. sendMessage is then called at once, so a picked photo is
            // sent without pressing the send button.
            imageToSend = Configurations.scaleBitmapToMaxSize(600, bitmap);

            // TRIGGER SEND MESSAGE BUTTON
            sendMessage();
        }

    } // END RETURN FROM CAMERA AND GALLERY


    // OTHER MISC METHODS
    void hideImagePreview() {

        // Starts from the current layout size and sets a top margin of 10000, which places the
        // preview far below the visible area instead of hiding it.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
        marginParams.setMargins(0, 10000, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        imgPreview.setLayoutParams(layoutParams);
    }

    void showImagePreview() {

        // Sets all margins to 0 and keeps the size, so the preview returns to its normal place
        // over the chat.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
        marginParams.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        imgPreview.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // Timer tasks run on their own threads and post to this activity, so they are stopped once
        // it is destroyed.
        super.onDestroy();

        imageToSend = null;

        // Cancelling stops the timed refreshes and scrolls once the screen is gone.
        if (refreshTimer != null) {

            refreshTimer.cancel();
            // Setting the field to null makes any later startRefreshTimer return without creating
            // a timer.
            refreshTimer = null;
        }
        // Runs only if a load with messages has scheduled auto-scrolling, and stops the scroll
        // timer of the latest load.
        if (scrollTimer != null) scrollTimer.cancel();
    }

    /**
     * Used after a successful send. It hides the soft keyboard, empties and unfocuses the input
     * and hides the send button.
     */
    public void dismissKeyboard() {

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageTxt.getWindowToken(), 0);
        // Clearing the text fires onTextChanged, which shows the send button. The button is
        // therefore hidden only after the field is cleared.
        messageTxt.setText("");
        messageTxt.clearFocus();
        sendMessageButt.setVisibility(View.INVISIBLE);
    }


}
