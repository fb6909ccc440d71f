/*
 * Lists the current user's chats, newest first, and opens Messages for the tapped chat. onStart
 * calls queryChats when the current user has an object id, and otherwise starts Intro. queryChats
 * fills chatsArray, then showDataInListView attaches an adapter whose rows fill themselves through
 * nested background fetches of the ad, its seller, and the chat's sender and receiver. A tap
 * fetches the ad, sender and receiver again, checks the other party's blocked list, and starts
 * Messages with the other user's id and the ad's id. Four tab buttons open other main screens.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static beldadex.solutions.com.usca.Configurations.*;

public class Chats extends AppCompatActivity {

    Context ctx = Chats.this;

    ListView chatsListView;
    TextView noChatsTxt;

    /**
     * Rows from the last query. getCount, getItem, getView and the click handler all index into
     * this field by position, so it must match what the list view shows.
     */
    List<ParseObject> chatsArray;
    ParseObject adObj;

    /**
     * Runs on every return to this screen, not only the first, so the chat list is queried again
     * each time it becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ParseUser user = ParseUser.getCurrentUser();

        // A current user whose object id is null is sent to Intro instead of loading chats.
        if (user.getObjectId() != null) {
            queryChats();
        }
        else {
            Intent intent = new Intent(ctx, Intro.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        chatsListView = findViewById(R.id.chatsChatsListView);

        noChatsTxt = findViewById(R.id.chatsNoChatsTxt);
        noChatsTxt.setTypeface(osSemibold);

        Button tab1Button = findViewById(R.id.tab1);
        Button tab2Button = findViewById(R.id.tab2);
        Button tab3Button = findViewById(R.id.tab3);
        Button tab5Button = findViewById(R.id.tab5);

        // Each tab starts its screen with a plain intent, so this activity stays on the back stack
        // beneath the one it opens.
        tab1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Home.class);
                startActivity(intent);
            }
        });

        tab2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, FollowingAds.class);
                startActivity(intent);
            }
        });

        tab3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, NotificationsScreen.class);
                startActivity(intent);
            }
        });

        tab5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Account.class);
                startActivity(intent);
            }
        });

        // The ads from google AdMob
        showAdMobInterstital(Chats.this);
    }

    /**
     * Clears the list, shows the progress HUD and runs the chat query in the background. The HUD
     * is hidden on both success and failure.
     */
    void queryChats () {
        // The adapter of an earlier load is dropped with the list it reads, so the list view shows
        // no rows while the query runs and never meets a count changed without notice.
        chatsArray = new ArrayList<>();
        chatsListView.setAdapter(null);
        chatsListView.invalidateViews();
        chatsListView.refreshDrawableState();

        showHUD(ctx);

        final ParseUser user = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(CHATS_CLASS_NAME);
        // Asks the server to embed the object behind the field named by USER_CLASS_NAME in each
        // returned chat.
        query.include(USER_CLASS_NAME);
        // whereContains is a substring match on the CHATS_ID string, so a chat is found when the
        // current user's id appears anywhere in it. For example, a stored value "abcxyz" matches
        // both user id "abc" and user id "xyz".
        query.whereContains(CHATS_ID, user.getObjectId());
        // Descending creation time puts the newest chat at position 0.
        query.orderByDescending(CHATS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> chats, ParseException e) {
                if (e == null) {
                    chatsArray = chats;

                    hideHUD();

                    // An empty result only shows the no-chats label; no adapter is set, so the
                    // cleared list view stays blank.
                    if (chatsArray.size() == 0) {
                        noChatsTxt.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE hides the label but keeps its layout space.
                        noChatsTxt.setVisibility(View.INVISIBLE);
                        showDataInListView();
                    }
                }
                else {
                    hideHUD();
                    // The error message is shown as an alert, and chatsArray stays the empty list
                    // set at the start.
                    simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Attaches a row adapter and a tap listener over chatsArray; called only after a query returns
     * at least one chat.
     */
    void showDataInListView () {

        // Declared inside the method so its members can read the activity's chatsArray and ctx
        // directly.
        class ListAdapter extends BaseAdapter {

            private Context context;

            ListAdapter(Context context, List<ParseObject> data) {
                this.context = context;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused as it is; a new row is inflated only when none is
                // offered.
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.cell_chat, null);
                }

                ImageView adImg = convertView.findViewById(R.id.cchatAdImg);
                // Clipping to the outline makes the ad image follow the shape of the view's
                // background.
                adImg.setClipToOutline(true);

                CircleImageView avatarImg = convertView.findViewById(R.id.cchatAvatarimg);

                TextView fullnameTxt = convertView.findViewById(R.id.cchatFullnameTxt);
                fullnameTxt.setTypeface(osBold);

                TextView adTitletxt = convertView.findViewById(R.id.cchatAdTitleTxt);
                adTitletxt.setTypeface(osRegular);

                TextView dateTxt = convertView.findViewById(R.id.cchatDateTxt);
                dateTxt.setTypeface(osRegular);

                final ParseObject cObj = chatsArray.get(position);
                final ParseUser user = ParseUser.getCurrentUser();
                // The row keeps its chat; a late fetch for a chat that a reused row no longer shows
                // writes nothing.
                final View cell = convertView;
                cell.setTag(cObj);

                // Row content is filled by a chain: the ad, then its seller, then the chat's
                // sender, then its receiver. Each step starts only when the one before succeeds,
                // and an error at any step shows an alert and ends the chain.
                ParseObject adPointer = cObj.getParseObject(CHATS_AD_POINTER);
                adPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject adObject, ParseException e) {
                        // Checked again in later callbacks, because the row can be handed to
                        // another position between any two fetches.
                        if (cell.getTag() != cObj) return;
                        if (e == null) {
                            getParseImage(adImg, adObject, ADS_IMAGE1);

                            adTitletxt.setText(adObject.getString(ADS_TITLE));
                            // The date comes from the chat's creation time, not the ad's.
                            dateTxt.setText(timeAgoSinceDate(cObj.getCreatedAt()));

                            ParseObject sellerPointer = adObject.getParseObject(ADS_SELLER_POINTER);
                            sellerPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject sellerUser, ParseException e) {
                                    if (cell.getTag() != cObj) return;
                                    if (e == null) {
                                        // Objects.equals gives false rather than throwing if
                                        // either id is null. When the seller is the current user,
                                        // the row shows "You" in the main color; otherwise it
                                        // shows the seller's full name in dark gray.
                                        if (Objects.equals(sellerUser.getObjectId(), user.getObjectId())) {
                                            fullnameTxt.setText("You");
                                            fullnameTxt.setTextColor(Color.parseColor(MAIN_COLOR));
                                        }
                                        else {
                                            fullnameTxt.setText(sellerUser.getString(USER_FULLNAME));
                                            fullnameTxt.setTextColor(Color.parseColor("#212121"));
                                        }

                                        ParseObject senderObj = cObj.getParseObject(CHATS_SENDER);
                                        senderObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(final ParseObject senderUser, ParseException e) {
                                                // A failed sender fetch shows an alert and leaves
                                                // the avatar unset.
                                                if (e != null) {
                                                    simpleAlert(e.getMessage(), ctx);
                                                    return;
                                                }
                                                ParseObject receiverObj = cObj.getParseObject(CHATS_RECEIVER);
                                                receiverObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(ParseObject receiverUser, ParseException e) {
                                                        if (e != null) {
                                                            simpleAlert(e.getMessage(), ctx);
                                                            return;
                                                        }
                                                        if (cell.getTag() != cObj) return;
                                                        // matches treats the current user's id as a regular
                                                        // expression; for an id with no regex metacharacters
                                                        // it acts as an exact equality check. The avatar
                                                        // shows the other party: if A sent to B, A's row
                                                        // shows B's avatar and B's row shows A's.
                                                        if (senderUser.getObjectId().matches(user.getObjectId())) {
                                                            getParseImage(avatarImg, receiverUser, USER_AVATAR);
                                                        }
                                                        else {
                                                            getParseImage(avatarImg, senderUser, USER_AVATAR);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else {
                                        simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        }
                        else {
                            simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

                // Returned at once. The text and images are set later as callbacks arrive, and
                // nothing is cleared first, so a recycled row shows the previous chat's content
                // until its own fetches finish.
                return convertView;
            }

            @Override
            public int getCount() {
                // Reads the field, so the count always matches the list that getView indexes.
                return chatsArray.size();
            }

            @Override
            public Object getItem(int position) {
                return chatsArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id; no stable ids are reported.
                return position;
            }
        }

        // The list passed here is the same chatsArray the adapter reads.
        chatsListView.setAdapter(new ListAdapter(ctx, chatsArray));

        // A tap does not reuse what the row fetched. It runs its own ad, sender and receiver
        // fetches, which return without a network call when fetchIfNeeded finds the data already
        // loaded.
        chatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ParseObject cObj = chatsArray.get(position);
                final ParseUser user = ParseUser.getCurrentUser();

                ParseObject adPointer = cObj.getParseObject(CHATS_AD_POINTER);
                adPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject adPointer, ParseException e) {
                        if (e == null) {
                            ParseObject senderObj = cObj.getParseObject(CHATS_SENDER);
                            senderObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject senderUser, ParseException e) {
                                    if (e == null) {
                                        ParseObject receiverObj = cObj.getParseObject(CHATS_RECEIVER);
                                        receiverObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(final ParseObject receiverUser, ParseException e) {
                                                if (e == null) {
                                                    // The check reads the other party's blocked list. If
                                                    // that list holds the current user's id, Messages is
                                                    // not opened. A user who never blocked anyone has no list.
                                                    ParseObject otherUser = senderUser.getObjectId().matches(user.getObjectId()) ? receiverUser : senderUser;
                                                    List<String> blocked = otherUser.getList(USER_HAS_BLOCKED);
                                                    if (blocked != null && blocked.contains(user.getObjectId())) {
                                                        // The alert names the other party by the username
                                                        // field. No screen is opened.
                                                        simpleAlert("Opps, " + otherUser.getString(USER_USERNAME) +
                                                                " has blocked you!", ctx);
                                                    }
                                                    else {
                                                        // Messages gets the other party's id as "userID" and
                                                        // the ad's id as "objectID". With sender A and
                                                        // receiver B, A's tap passes B and B's tap passes A.
                                                        Intent intent = new Intent(ctx, Messages.class);
                                                        Bundle b = new Bundle();

                                                        if (senderUser.getObjectId().matches(user.getObjectId())) {
                                                            b.putString("userID", receiverUser.getObjectId());
                                                        }
                                                        else {
                                                            b.putString("userID", senderUser.getObjectId());
                                                        }
                                                        b.putString("objectID", adPointer.getObjectId());
                                                        intent.putExtras(b);
                                                        startActivity(intent);
                                                    }
                                                }
                                                else {
                                                    // Any failed fetch in this chain shows its error,
                                                    // and Messages is not opened.
                                                    simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        // A failed sender fetch stops the chain before the
                                        // receiver is fetched.
                                        simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        }
                        else {
                            // A failed ad fetch stops the chain before the sender or receiver is
                            // fetched.
                            simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });
    }
}
